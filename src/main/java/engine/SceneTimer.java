package engine;

/**
 * Calls GameCanvas.onTimer after each interval, repeatedly, while resumed. It starts paused, so it
 * fires only after resumeTimer().
 */
final public class SceneTimer extends Thread
{
    GameCanvas canvas;
    
    boolean stopped;
    // Set when a wait was cut short by a state change, so the timer does not fire
    boolean waiting, paused;
    
    int timeoutMillis, timeoutNanos;
    int arg;
    
    public Scene scene;
    
    SceneTimer(GameCanvas canvas, Scene scene, int arg,
               int timeoutMillis, int timeoutNanos)
    {
        this.canvas = canvas;
        this.scene = scene;
        this.arg = arg;
        this.timeoutMillis = timeoutMillis;
        this.timeoutNanos = timeoutNanos;
        
        stopped = false;
        paused = true;
        
        start();
    }
    
    /** Permanently stop the timer */
    final synchronized void cancel()
    {
        stopped = true;
        notify();
    }
    
    /** Pause the timer.  The timeout can be resumed later */
    final synchronized void pause()
    {
        paused = true;
        waiting = true;
        notify();
    }
    
    /** Resume the timer (if its was paused) */
    final synchronized void resumeTimer()
    {
        paused = false;
        waiting = true;
        notify();
    }
    
    public final void run()
    {
        while(!stopped)
        {
            try
            {
                synchronized(this)
                {
                    waiting = false;
                    // A timed wait that runs out leaves waiting false, and the timer fires. A wait
                    // cut short by pause() or resumeTimer() sets waiting, skips the call and restarts
                    // the full interval. Object.wait requires nanos within 0-999999.
                    if(paused) wait(); else wait(timeoutMillis, timeoutNanos);
                }
                
                if(!stopped && !paused && !waiting) canvas.onTimer(scene, arg);
            }
            catch(InterruptedException ie) { canvas.showError(null); }
        }
        
        // Removing itself wakes GameCanvas.run(), which waits for the timer list to empty.
        canvas.removeTimer(this);
    }
    
}
