import static org.junit.Assert.*;

import harness.Phone;
import org.junit.Test;

public class GameLoginTest {
    @Test
    public void logInAndConnectShowTheServersMessagesAndAnErrorCanBeRetried() throws Exception {
        Phone phone = GameSteps.start(700);
        GameSteps.registered("0123456789");
        GameSteps.toLogin();
        GameSteps.await(18);
        assertTrue(phone.waitFor(() -> GameCanvas.listItems[0].getText().startsWith("Number 0123456789"), 3000));
        GameSteps.await(11);
        assertTrue(phone.waitFor(() -> GameCanvas.listItems[0].getText().startsWith("Opening"), 3000));
        GameSteps.await(12);
        phone.press(Phone.SOFT_RIGHT);

        // the next start connects at once, and the server is closed
        GameSteps.server.setOpen(false);
        GameSteps.restart();
        GameSteps.skipLogos();
        GameSteps.await(17);
        assertTrue(String.join(" ", GameCanvas.lines).startsWith("The game server is closed for"));
        GameSteps.server.setOpen(true);
        phone.press(Phone.SOFT_LEFT);
        GameSteps.await(12);
        assertEquals("[1, 11, 17, 11, 12]", GameSteps.seen.subList(GameSteps.seen.indexOf(1), GameSteps.seen.size()).toString());
    }
}
