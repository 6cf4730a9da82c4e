/*
 * Logs in with a number the server already knows, checks the states on the way to the menu and the
 * server's message in the list, then restarts against a closed server to reach the error and a
 * retry that gets to the menu.
 */
import static org.junit.Assert.*;

import harness.Phone;
import org.junit.Test;

public class GameLoginTest {
    @Test
    public void logInAndConnectShowTheServersMessagesAndAnErrorCanBeRetried() throws Exception {
        Phone phone = GameSteps.start(700);
        GameSteps.registered("0123456789");
        GameSteps.toLogin();
        GameSteps.await(12);
        assertEquals("[7, 18, 11, 12]", GameSteps.seen.subList(GameSteps.seen.indexOf(7), GameSteps.seen.size()).toString());
        // the rows keep the server's last message
        assertEquals("Welcome back!", GameCanvas.listItems[0].getText());
        phone.press(Phone.SOFT_RIGHT);

        // the next start connects at once, and the server is closed
        GameSteps.server.setOpen(false);
        GameSteps.restart();
        GameSteps.skipLogos();
        GameSteps.await(17);
        assertTrue(String.join(" ", (String[]) GameSteps.get("GameCanvas", "lines")).startsWith("The game server is closed for"));
        GameSteps.server.setOpen(true);
        // The left soft key retries, and the server was reopened just before, so the retry reaches
        // state 12.
        phone.press(Phone.SOFT_LEFT);
        GameSteps.await(12);
        assertEquals("[1, 11, 17, 11, 12]", GameSteps.seen.subList(GameSteps.seen.indexOf(1), GameSteps.seen.size()).toString());
    }
}
