/*
 * Scrolls the first run's terms, accepts them, and checks that a restart goes past state 7
 * straight to 18.
 */
import static org.junit.Assert.*;

import harness.Phone;
import org.junit.Test;

public class GameTermsTest {
    @Test
    public void theTermsShowOnTheFirstRunOnlyAndScroll() throws Exception {
        Phone phone = GameSteps.start(2000);
        GameSteps.skipLogos();
        GameSteps.choose(0);
        GameSteps.await(7);
        phone.press(Phone.DOWN);
        // One Down scrolls by exactly one body-font line height.
        assertTrue(phone.waitFor(() -> GameCanvas.listPanel.selection[0] == Resources.bodyFont.height, 3000));
        phone.press(Phone.SOFT_LEFT);
        GameSteps.await(18);
        phone.press(Phone.SOFT_RIGHT);

        GameSteps.restart();
        GameSteps.skipLogos();
        GameSteps.await(18);
        assertFalse(GameSteps.seen.contains(7));
    }
}
