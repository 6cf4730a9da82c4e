import static org.junit.Assert.assertTrue;

import harness.Phone;
import org.junit.Test;

public class GameLogosTest {
    @Test
    public void threeLogosShowInTurnAndAnyKeySkipsOne() throws Exception {
        Phone phone = GameSteps.start(0);
        GameSteps.await(1);
        // the logos are blank placeholders of their own grey: 11, then 18, then 17
        int[] colours = { 0xC8D8F0, 0xB0B0B0, 0x909090 };
        for (int i = 0; i < 3; i++) {
            int n = i;
            // well before the 2.5 s after which a logo goes by itself
            assertTrue("logo " + n, phone.waitFor(() -> GameCanvas.logoIndex == n
                    && (phone.screen().getRGB(88, 102) & 0xFFFFFF) == colours[n], 1500));
            phone.press('5');
        }
        GameSteps.await(2);
    }
}
