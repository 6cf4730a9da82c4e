/*
 * Drives the menu by its keys: Fire on the first item passes through state 13, Down and Fire then
 * open the board (state 16), the next Down and Fire the help text, and three Ups with Fire end the
 * game.
 */
import static org.junit.Assert.*;

import harness.Phone;
import org.junit.Test;

public class GameMenuTest {
    @Test
    public void theMenuPlaysTheAnimationShowsTheBoardAndTextPagesAndExits() throws Exception {
        Phone phone = GameSteps.start(0);
        GameSteps.toMenu();
        assertEquals(0, GameCanvas.menu.page);
        phone.press(Phone.FIRE);
        GameSteps.await(13);
        // State 13 goes back to 12 with no key pressed.
        GameSteps.await(12);
        assertEquals(5, GameCanvas.menu.page);
        assertSame(Resources.rulesLines, GameCanvas.menu.text);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        GameSteps.await(16);
        // any key but the right soft key keeps the board
        phone.press('7');
        // The pixel at 170,200 must keep the board's colour after the key.
        assertTrue(phone.waitFor(() -> (phone.screen().getRGB(170, 200) & 0xFFFFFF) == 0x0B4D2E, 3000));
        phone.press(Phone.SOFT_RIGHT);
        GameSteps.await(12);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(() -> GameCanvas.menu.text == Resources.helpLines, 3000));
        phone.press(Phone.SOFT_RIGHT);
        for (int i = 0; i < 3; i++) phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(GameSteps.ended());
    }
}
