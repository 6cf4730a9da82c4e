/*
 * Picks the third option on a first run and checks the language, French exit label and snd record
 * 1,1,2 it leaves. After a restart, the option choice (state 2) is skipped and the same language
 * and exit text come back.
 */
import static org.junit.Assert.*;

import harness.Phone;
import org.junit.Test;

public class GameChoiceTest {
    @Test
    public void theChosenOptionIsKeptAndTheNextStartSkipsTheChoice() throws Exception {
        Phone phone = GameSteps.start(0);
        GameSteps.skipLogos();
        GameSteps.choose(2);
        GameSteps.await(7);
        assertEquals(2, GameCanvas.language);
        assertArrayEquals(new byte[] { 1, 1, 2 }, Resources.loadRecord("snd"));
        // the third option's texts: French
        assertEquals("Quitter", GameCanvas.rightLabel);
        phone.press(Phone.SOFT_RIGHT);

        GameSteps.restart();
        GameSteps.skipLogos();
        GameSteps.await(9);
        assertFalse(GameSteps.seen.contains(2));
        // After a restart only get reaches the new run's classes, not GameCanvas read directly.
        assertEquals(2, GameSteps.get("GameCanvas", "language"));
        assertEquals("Quitter", ((String[]) GameSteps.get("Resources", "strings"))[Resources.LABEL_EXIT]);
    }
}
