import static org.junit.Assert.assertEquals;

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
            assertEquals(i, GameCanvas.logoIndex);
            assertEquals(colours[i], phone.screen().getRGB(88, 102) & 0xFFFFFF);
            phone.press('5');
        }
        GameSteps.await(2);
    }
}
