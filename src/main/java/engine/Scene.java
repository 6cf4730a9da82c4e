package engine;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * GameCanvas calls update, render and handleKey while holding its own lock, so they never overlap.
 * onSuspend is called on both suspend and resume.
 */
public interface Scene
{    
    /** General initialisation, called when the canvas is created with this
      * as its first scene.
      * @throws IOException if an error occurs loading a resource.
      */
    public void init(GameCanvas canvas) throws IOException;
 
    /** Called when the scene is entered. */
    public void enter() throws Exception;

    /** Called on each timer tick to move or change the scene.
      * @return true if the scene altered and repainting should occur,
      * otherwise false. */
    public boolean update() throws Exception;
 
    /** Informs the scene that the application has been suspended or
      * resumed */
    public void onSuspend();

    /** Paints the contents of the screen */
    public void render(Graphics g);

    /** Informs the screen that a key has been pressed.
      * @return true if the display needs to be updated. */
    public boolean handleKey(int key);
}
