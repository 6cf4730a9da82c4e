package engine;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Canvas which contains a Scene. */
public final class GameCanvas extends Canvas implements CommandListener, Runnable
{
    /** The current screen of the application */
    private Scene scene;
    
    /** The MIDlet which contains this Canvas */
    private final AppMIDlet midlet;

    /** The running SceneTimers */
    private Vector timers;

    /** The error emssage to display, if any */
    private String errorMessage;
    
    /** True if this canvas is in the process of shutting itself down,
      * once all tasks on it have finished */
    public boolean keysBlocked, shutdown;
    
    /** Set to true when a scene update is in process */
    public boolean updating;

    /** Flag set when the game is paused */
    private boolean paused;
    
    /** Used when the device is not double buffered */
    private Image buffer; private Graphics bufferGraphics;
    
    /**
     * doubleBuffered is read once at construction. fullScreenSet makes paint retry full-screen
     * mode once.
     */
    private boolean doubleBuffered, fullScreenSet;
    
    public int clipWidth, clipHeight;
    
    /**
     * paintCounter counts down paints to the next free-memory check. keyHoldTicks counts run()
     * passes of about 50 ms while heldKey is down.
     */
    private int paintCounter, keyHoldTicks, heldKey;
    private boolean keyHeld;
    
    GameCanvas(AppMIDlet parentMidlet, Scene initialScene)
    {
        this.midlet = parentMidlet;
        this.scene = initialScene;
        
        // setFullScreenMode exists only from MIDP 2.0, so failures are ignored and it is tried
        // again in the first paint.
        try { setFullScreenMode(true); } catch(Exception e) { }
        
        this.paintCounter = 0;

        this.errorMessage = null;
        // Starts paused, so timer calls are dropped and run() idles until AppMIDlet calls
        // resume().
        this.paused = true;
        this.shutdown = false;
        fullScreenSet = false;
        keysBlocked = false;
        keyHeld = false;
        updating = false;

        timers = new Vector();
        doubleBuffered = isDoubleBuffered();

        if (!doubleBuffered) {
            buffer = Image.createImage(getWidth(), getHeight());
            bufferGraphics = buffer.getGraphics();
        }
        
        try
        {
            // init runs before the run() thread starts. The first scene's timers are resumed at
            // once, but they do nothing until the canvas is unpaused.
            initialScene.init(this);
            resumeTimers();
        }
        catch(Exception ex)
        {
            showError(ex);
        }
        
        new Thread(this).start();
    }
    
    /** Starts a timer which repeatedly fires every given number of
      * milliseconds.
      * @param scene The Scene the timer belongs to; it only fires while this
      * is the current scene.
      * @param arg The argument value to pass to onTimer().
      * @param millis The number of milliseconds after which to activate
      * the timer. */
    public final void startTimer(Scene scene, int arg, int millis)
    {
        // Each timer is its own thread and starts paused. A timer started in a scene's enter() is
        // resumed afterwards by setScene.
        addTimer(scene, arg, millis, 0);
    }
    
    private void addTimer(Scene scene, int arg, int millis, int nanos)
    {
        synchronized(timers)
        {
            timers.addElement(new SceneTimer(this, scene, arg, 
                                   millis, nanos));
        }
    }

    /**
     * Commands act only while an error is shown, and then they quit the application.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if(errorMessage != null)
            stopAll();
    }

    public final void stopAll()
    {
        shutdown = true;

        // Timers remove themselves from their own threads, which needs this same lock, so the list
        // cannot shrink during this loop.
        synchronized (timers) {
            for (int i = 0; i < timers.size(); i++)
                ((SceneTimer)timers.elementAt(i)).cancel();
        }

        synchronized(this)
        {
            // Wake the run() thread so that it can finish
            this.notify();
        }
    }

    /** Splits the given text into lines, where each line has a maximum width
      * of maxWidth pixels.
      * @param breakAnywhere If false, text will be separated only at spaces,
      * otherwise it will be given arbitrarily. */
    public static Vector wrapText(String text, TextRenderer textRenderer, int maxWidth, 
            boolean breakAnywhere)
    {
        // Text is split at "\n" first. Null or empty text gives an empty Vector, and a trailing
        // "\n" adds no line.
        Vector vals = new Vector();
        
        for(int pos = 0; text != null && pos < text.length();)
        {
            String line;
            int nextLine;
            
            if((nextLine = text.indexOf("\n", pos)) >= 0)
            {
                line = text.substring(pos, nextLine);
                pos = nextLine + 1;    
            }
            else
            {
                line = text.substring(pos);
                text = null;
            }
            
            int linePos = 0, next, lineWidth = 0;
            String currentLine = "";

            if (breakAnywhere) {
                for(int i = 0; i < line.length();)
                {
                    // Each character is measured alone. A first character always stays on its line
                    // even if it is wider than maxWidth, so every line holds at least one
                    // character.
                    int stringWidth = textRenderer.measureWidth("" + line.charAt(i));
                    // Never break directly after a '¬' character
                    if (i > 0 && line.charAt(i-1) != 172 && lineWidth > 0 && lineWidth + stringWidth > maxWidth)
                    {
                        // The line is too long, so break it before this character
                        vals.addElement(line.substring(0, i));
                        line = line.substring(i);
                        
                        lineWidth = 0;
                        // Index 0 is the character that caused the break, and its width is added
                        // below, so scanning resumes at 1. Example: with widths of 4 and a
                        // maxWidth of 10, "abcd" gives "ab" and "cd".
                        i = 1;
                    }
                    else i++;
                    
                    lineWidth += stringWidth;
                }

                if (line.length() > 0) {
                    vals.addElement(line);
                }
            }
            else
            {
                // Each word keeps its trailing space, and the spaceWidth allowance lets that space
                // go past maxWidth without forcing a break. A word wider than maxWidth still gets
                // a line of its own. An empty piece between two newlines adds one empty line here.
                do
                {
                    // Get the next "word" in the line, up to the next space
                    if ((next = line.indexOf(" ", linePos)) == linePos) {
                        // Consecutive spaces, do not show anything
                        linePos++;
                    } else {
                        String word;
                        if (next > 0) {
                            word = line.substring(0, next + 1);
                            line = line.substring(next + 1);
                        } else {
                            word = line;
                        }
                        int stringWidth = textRenderer.measureWidth(word);

                        // If the next word goes past the width boundary, start a new
                        // String
                        if (lineWidth > 0 && lineWidth + stringWidth > maxWidth + (next > 0 ? textRenderer.spaceWidth : 0)) {
                            vals.addElement(currentLine);
                            currentLine = "";
                            lineWidth = 0;
                        }
                        
                        lineWidth += stringWidth;
                        currentLine += word;
                    }
                }
                while(next >= 0);
                vals.addElement(currentLine);
            }
        }
        
        return vals;
    }

    /** Paints the given error message, until the game is quit */
    public final void showError(Exception ex)
    {
        // Timers of the current scene are paused, and the message stays until a soft key quits. A
        // null exception gives the generic message.
        pauseTimers();
        repaint();

        if (ex != null) {
            errorMessage = "An error occured: " + ex.getMessage();
            ex.printStackTrace();
        } else {
            errorMessage = "An error occured";
        }
    }
    
    public final void hideNotify()
    {
        // Routed through the MIDlet so that its thread performs the suspend; showNotify does the
        // same for resume.
        this.midlet.pauseApp();
    }

    /** Informs the display that a key has been pressed */
    public final void keyPressed(int key)
    {
        // The held key is recorded before the early returns, so auto-repeat still tracks a key
        // pressed while input is ignored.
        if(!keyHeld || heldKey != key)
        {
            keyHeld = true;
            keyHoldTicks = 0;
            heldKey = key;
        }
        
        // updating is set by setScene and cleared by paint, so keys are ignored until a new scene
        // has been painted. This unlocked test is a quick exit, and the flags are checked again
        // under the lock. Java locks are re-entrant, so repeats from run(), which holds this lock,
        // still get through.
        if(keysBlocked || updating) return;
        
        synchronized (this) {
        	// A full-screen canvas gets its soft keys here rather than as commands, so while an
        	// error is shown a key press is handed to commandAction, which quits.
        	if (errorMessage != null) commandAction(null, this);
        	if (errorMessage != null || keysBlocked || updating) return;

        	try {
                key = mapKey(key);

                if (shutdown) return;
                if (errorMessage != null)
                    return;
                
                if(scene.handleKey(key))
                    repaint();
            }
			catch(Exception ex) { showError(ex); }
		}
    }
    
    public final void keyReleased(int key)
    {
        keyHeld = false;
    }
    
    /** Maps the game action keys (arrows and fire) to fixed key codes; the
      * number keys, * and # are left as they are */
    private int mapKey(int key)
    {
       // Number keys are tested before getGameAction, which may report some of them as game
       // actions, so they keep their own codes. Keys with no game action, or whose code
       // getGameAction rejects, come back unchanged.
       try {
            // Number keys, * and # are passed on unchanged
            if ((key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
                    || key == Canvas.KEY_POUND || key == Canvas.KEY_STAR)
                return key;

            switch (getGameAction(key)) {
            case Canvas.UP:
                key = -84;
                break;
            case Canvas.DOWN:
                key = -81;
                break;
            case Canvas.LEFT:
                key = -80;
                break;
            case Canvas.RIGHT:
                key = -83;
                break;
            case Canvas.FIRE:
                key = -82;
                break;
            }
        }
        catch (Exception ex) { }
        
        return key;
    }

    /** The current scene is repainted.  This method is called by the
      * environment and should not be called manually.  Repaints are triggered
      * through a call to repaint(). */
    public final synchronized void paint(Graphics g)
    {
        if(!fullScreenSet)
        {
            try { setFullScreenMode(true); } catch(Exception e) {}
            fullScreenSet = true;
        }

        // Double buffered devices are drawn on directly, otherwise the
        // back buffer is used
        if(doubleBuffered) bufferGraphics = g;
        else bufferGraphics.setClip(0, 0, clipWidth, clipHeight);
        
        // Only bother doing garbage collection if the free memory is
        // critically low, as it takes a lot of time, and time makes for 
        // slow graphics.
        if (paintCounter-- == 0) {
            // The counter starts at 0, so the first paint checks free memory, and every 101st
            // paint after that.
            if(Runtime.getRuntime().freeMemory() < 10000)
                System.gc();
            
            paintCounter = 100;
        }

        // Set the clip to encompass the entire canvas
        g.setClip(0, 0, getWidth(), getHeight()); 
        
        // The scene is only draw if there is no error message.
        if(errorMessage == null) try { scene.render(bufferGraphics); }
        catch(Exception ex)
        {
            showError(ex);
            // This repaint draws the error screen, because showError has set errorMessage, so it
            // does not recurse again.
            paint(g);
        }
        else
        {
            // Fill solid black behind the error message
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
            
            bufferGraphics.setColor(0xFFFFFF);
            bufferGraphics.drawString(errorMessage, 4, 20, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawString("Press a soft key to exit.", 4, 30, Graphics.TOP | Graphics.LEFT);
        }

        if(!doubleBuffered) g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Clearing updating here lets keys reach a newly set scene only once it has been painted.
        updating = false;
    }
    
    /** Pauses the game */
    final void suspend()
    {
        // paused is set first so that onTimer drops firings while onSuspend runs.
        paused = true;
        keyHeld = false;
        
        synchronized(this)
        {
            try { scene.onSuspend(); }
            catch(Exception e) { showError(e); }
        }
        
        pauseTimers();
        
        repaint();
    }
    
    /** Pauses every timer that belongs to the current scene */
    private void pauseTimers()
    {
        SceneTimer st = null;
        
        // The lock is held only while fetching each element, so timers can remove themselves in
        // the meantime; an index past the end yields null. Only timers of the current scene are
        // touched.
        for(int i = 0; i < timers.size();)
        {
            synchronized (timers) {
                st = (i < timers.size())
                           ? (SceneTimer) timers.elementAt(i++)
                           : null;
            }
            
            if(st != null && st.scene == scene) st.pause();
        }
    }
    
    public final void setScene(Scene newScene)
    {
        // updating blocks keys until the next paint. The old scene's timers pause before the
        // switch, and the new scene's timers, including any started in enter(), resume after it.
        updating = true;
        keysBlocked = false;
        pauseTimers();
        
        this.scene = newScene;
        try
        {
            scene.enter();
        }
        catch(Exception ex)
        {
            showError(ex);
        }
        resumeTimers();
        
        repaint();
    }
    
    public final void showNotify()
    {
        midlet.startApp();
    }
    
    /** Called by a SceneTimer when it fires */
    final synchronized void onTimer(Scene t, int arg)
    {
        // Drops firings while paused, and firings from timers of a scene that is no longer
        // current.
        if(paused || t != scene) return;

        try
        {
            // The scene will be repainted if the call to update returned true,
            // i.e., that the scene updated its state
            if(errorMessage == null && scene.update()) repaint();
        }
        catch(Exception ex)
        {
            showError(ex);
        }
    }
    
    /** Removes a SceneTimer that has stopped */
    final void removeTimer(SceneTimer st)
    {
        synchronized(timers)
        {
            timers.removeElement(st);
        }
        
        synchronized(this)
        {
            // Wake run(), which may be waiting for all timers to stop
            this.notify();
        }
    }
    
    /** Resumes the game after it was suspended */
    final void resume()
    {
        // Start any timers on this scene
        resumeTimers();
        
        // Timers resume before paused is cleared, so onTimer may drop their first firings. The
        // notify below wakes run() from its untimed wait.
        synchronized(this)
        {
            try
            {
                paused = false;
                // onSuspend is called on resume as well.
                scene.onSuspend();
            }
            catch(Exception e)
            {
                showError(e);
            }

            keyHeld = false;
            this.notify();
        }
        
        repaint();
    }
    
    /** Resumes every timer that belongs to the current scene */
    private void resumeTimers()
    {
        SceneTimer st = null;
        
        for(int i = 0; i < timers.size();)
        {
            synchronized (timers) {
                st = (i < timers.size())
                           ? (SceneTimer) timers.elementAt(i++)
                           : null;
            }
            
            if(st != null && st.scene == scene) st.resumeTimer();
        }
    }
    
    public final void run()
    {
        try
        {
            synchronized (this) {
                // wait releases the lock, so other synchronized calls run between passes. wait(50)
                // sets the tick of about 50 ms: a held key repeats after 6 ticks and then on every
                // pass.
                while (!shutdown) {
                    // Wait some period of time for a notify
                    wait(50);

                    // Wait for the game to unpause
                    if (paused) wait();
                    
                    // Repeat a key that has been held down long enough
                    else if(keyHeld && keyHoldTicks >= 6)
                    {
                        keyPressed(heldKey);
                    }
                    else if(keyHeld) keyHoldTicks++;
                }
            }
        }
        catch(InterruptedException ie) { showError(null); }
        
        // stopAll is called again because the loop can also end through an interrupt. This thread
        // then waits until every timer has removed itself before signalling the MIDlet.
        stopAll();
        
        // Wait for the timers to stop
        try
        {
            synchronized(this)
            {
                while(!timers.isEmpty()) wait();
            }
        }
        catch(InterruptedException ie) { }

        midlet.signalFinish();
    }
    
}
