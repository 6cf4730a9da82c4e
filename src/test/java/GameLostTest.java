/*
 * Ends the session from the server side while the menu shows, checks that notice state 19 offers
 * exit on its left soft key, and that the restarted run shows no dialog.
 */
import static org.junit.Assert.*;

import harness.Phone;
import org.junit.Test;

public class GameLostTest {
    @Test
    public void anEndedSessionShowsTheNoticeThenExitsAndTheNextStartShowsNoNotice() throws Exception {
        Phone phone = GameSteps.start(0);
        GameSteps.toMenu();
        GameSteps.server.end("all");
        GameSteps.await(19);
        assertEquals(Resources.getString(Resources.LABEL_EXIT), GameCanvas.leftLabel);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(GameSteps.ended());

        // the next start, on classes loaded anew, draws no old notice
        GameSteps.restart();
        GameSteps.skipLogos();
        GameSteps.await(12);
        assertEquals(false, GameSteps.get("GameCanvas", "showingDialog"));
    }
}
