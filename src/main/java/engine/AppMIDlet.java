package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The base Game class.  Inherit from this and provide your Scene as a
  * parameter to the constructor.  You can then call signalFinish(), pauseApp(),
  * and startApp().
  */
public abstract class AppMIDlet extends MIDlet implements Runnable
{
    /** Flags whether the midlet has been quit */
    private boolean quitting, finished;

    /** Set once the canvas has been made current (or is about to be) */
    private boolean canvasSet;

    /** Pending state changes: positive to resume, negative to pause */
    private int activeCount;
    
    /** The canvas on which the graphics are drawn */
    private GameCanvas canvas;
    
    /** The base Game constructor.  This MUST be called from the constructor in
      * the subclass! */
    public AppMIDlet(Scene initialScene)
    {
        // Remove redundant classes and other items from the the memory
        System.gc();

        // activeCount counts pending state changes. startApp adds one, pauseApp removes one, and
        // run() applies them one step at a time toward zero.
        this.activeCount = 0;
        this.quitting = false;
        this.finished = false;

        // The canvas must exist before the thread starts, since run() uses it.
        this.canvas = new GameCanvas(this, initialScene);
        
        // startApp might be called before this thread has a chance to run, 
        // so the field 'activeCount' needs to be set before it is.
        // Otherwise, the application might (in theory) not ever start!
        new Thread(this).start();
    }
    
    /** Signals that the midlet has finished and may be destroyed */
    public final synchronized void signalFinish()
    {
        this.quitting = true;
        this.finished = true;
        this.notify();
    }
    
    /**
     * Does not wait for shutdown. stopAll lets the canvas thread cancel its timers and then call
     * signalFinish, which releases run().
     */
    public final void destroyApp(boolean unconditional)
    {
        // Immediately quit without saving
        quitting = true;
        canvas.stopAll();

        synchronized(this)
        {
            this.notify();
        }
    }

    public final synchronized void pauseApp()
    {
        // The midlet is being paused or closed.  This might have occured due
        // to a system call.
        activeCount--;
        this.notify();
    }

    public final void run()
    {
        while(!quitting)
        {
            synchronized(this)
            {
                // Waits only when nothing is pending, so a startApp made before this thread ran is
                // not lost.
                if(activeCount == 0 && !quitting)
                {
                    try { this.wait(); }
                    catch(InterruptedException ie) { }
                }
            }

            if(!quitting && activeCount < 0)
            {
                // If not yet fully quitting, pause
                canvas.suspend();
                // Under the lock, so that a pauseApp or startApp made meanwhile is not lost
                synchronized(this) { activeCount++; }
            }
            else if(!quitting && activeCount > 0)
            {
                // If not yet quitting, unpause. The canvas is made current only once: a host may
                // send hideNotify on setCurrent even when the canvas is current, pausing it again.
                if(!canvasSet)
                {
                    canvasSet = true;
                    Display.getDisplay(this).setCurrent(canvas);
                }
                canvas.resume();
                synchronized(this) { activeCount--; }
            }
        }

        // Wait until the canvas has signalled that it has finished
        synchronized(this)
        {
            // finished is set only by signalFinish, so notifyDestroyed waits until the canvas has
            // stopped all its timers.
            while(!finished)
            {
                try { this.wait(); }
                catch(InterruptedException ie) { }
            }
        }

        notifyDestroyed();
    }

    public final synchronized void startApp()
    {
        // Remove redundant classes and other items from the the memory
        System.gc();

        // Note, this can be called before run() has (re)started, so the class
        // field 'activeCount' needs to be set BEFORE run() is called!!
        activeCount++;
        this.notify();
    }
}
