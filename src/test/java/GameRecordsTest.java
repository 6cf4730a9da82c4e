/*
 * Saves an snd record of 0, 0, 1 while a first run shows the terms, then restarts and checks that
 * the option and its German exit label come back from it and that the menu music and the animation
 * stay silent.
 */
import static org.junit.Assert.*;

import harness.Phone;
import org.junit.Test;

public class GameRecordsTest {
    @Test
    public void theSndRecordRestoresTheOptionAndSilencesMusicAndEffects() throws Exception {
        Phone phone = GameSteps.start(0);
        GameSteps.registered("0123456789");
        GameSteps.skipLogos();
        GameSteps.choose(0);
        GameSteps.await(7);
        assertArrayEquals(new byte[] { 1 }, Resources.loadRecord("tos"));
        // The first two bytes are zero and the third is 1, where the choice test's record after
        // option 2 was 1,1,2.
        Resources.saveRecord("snd", new byte[] { 0, 0, 1 }, 0, 3);
        phone.press(Phone.SOFT_RIGHT);

        GameSteps.restart();
        GameSteps.skipLogos();
        GameSteps.await(12);
        assertEquals(1, GameSteps.get("GameCanvas", "language"));
        assertEquals("Beenden", GameSteps.get("GameCanvas", "rightLabel"));
        // the menu takes a key only after its music check
        phone.press(Phone.DOWN);
        assertTrue(phone.waitFor(() -> (Integer) GameSteps.get("GameCanvas", "menu", "focus") == 1, 3000));
        assertFalse(playing());
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        GameSteps.await(13);
        assertFalse(playing());
    }

    /** Whether media 4, the menu's music and the animation's effect, plays. */
    static boolean playing() {
        // Reads media 4's playing flag through the run's Resources, since the test's own classes
        // are not the restarted run's.
        return (Boolean) GameSteps.phone.get(((java.util.Hashtable<?, ?>) GameSteps.get("Resources", "media")).get(4), "playing");
    }
}
