/*
 * Checks that the menu music stops when another Displayable takes the screen or when the MIDlet is
 * paused, and that coming back clears the paused flag and repaints the canvas exactly as before.
 */
import static org.junit.Assert.*;

import harness.Phone;
import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GamePauseTest {
    @Test
    public void anotherScreenOrAPauseStopsTheMenuSoundAndTheReturnRedrawsAll() throws Exception {
        Phone phone = GameSteps.start(0);
        GameSteps.toMenu();
        Clip music = Resources.getMedia(4);
        assertTrue(phone.waitFor(() -> music.playing, 3000));
        BufferedImage before = phone.screen();
        // The canvas is kept so that it can be made current again after the form.
        Displayable game = phone.current();
        Form call = new Form("Call");
        Display.getDisplay(phone.midlet()).setCurrent(call);
        assertTrue(phone.waitFor(() -> GameCanvas.paused && !music.playing, 3000));
        Display.getDisplay(phone.midlet()).setCurrent(game);
        assertTrue(phone.waitFor(() -> !GameCanvas.paused, 3000));
        BufferedImage after = phone.screen();
        // Compares each pixel of the 176 by 204 area with the capture taken before the form.
        for (int y = 0; y < 204; y++)
            for (int x = 0; x < 176; x++)
                assertEquals("pixel " + x + "," + y, before.getRGB(x, y), after.getRGB(x, y));

        // the window's iconify pauses the MIDlet itself
        assertTrue(phone.waitFor(() -> music.playing, 3000));
        // No wait follows either call, so pausing and resuming must take effect within pauseApp
        // and startApp themselves.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(GameCanvas.paused);
        assertFalse(music.playing);
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(GameCanvas.paused);
    }
}
