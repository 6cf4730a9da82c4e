/*
 * For each of four states in turn, checks that the right soft key ends the game, restarting after
 * each exit so that the next state is reached afresh.
 */
import static org.junit.Assert.*;

import harness.Phone;
import org.junit.Test;

public class GameExitTest {
    @Test
    public void theRightSoftKeyQuitsFromTermsLogInNumberEntryAndErrorDialog() throws Exception {
        Phone phone = GameSteps.start(1000);
        GameSteps.skipLogos();
        GameSteps.choose(0);
        int[] states = { 7, 18, 8, 17 };
        for (int state : states) {
            // State 8 is reached from 9 by the left soft key, and for 17 the server is closed
            // first.
            if (state == 8) {
                GameSteps.await(9);
                phone.press(Phone.SOFT_LEFT);
            } else if (state == 17) {
                GameSteps.server.setOpen(false);
            }
            GameSteps.await(state);
            phone.press(Phone.SOFT_RIGHT);
            assertTrue("exit from " + state, GameSteps.ended());
            GameSteps.restart();
            GameSteps.skipLogos();
        }
    }
}
