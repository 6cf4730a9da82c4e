/*
 * Types a nine-digit number that is refused, then four more digits that make thirteen and are
 * refused too, then clears one to leave twelve, which registers. After the server forgets that
 * registration, the next start registers the saved number by itself.
 */
import static org.junit.Assert.*;

import harness.Phone;
import org.junit.Test;

public class GameRegisterTest {
    @Test
    public void aTypedNumberOf10To12DigitsRegistersAndAKnownOneRegistersByItself() throws Exception {
        Phone phone = GameSteps.start(0);
        GameSteps.toLogin();
        GameSteps.await(9);
        phone.press(Phone.SOFT_LEFT);
        GameSteps.await(8);
        GameSteps.type("012345678");
        phone.press(Phone.SOFT_LEFT);
        GameSteps.await(9);
        phone.press(Phone.SOFT_LEFT);
        GameSteps.type("4567");
        // The field keeps the nine digits from before, so the four added make thirteen.
        assertTrue(phone.waitFor(() -> GameCanvas.numberField.getText().equals("0123456784567"), 3000));
        phone.press(Phone.SOFT_LEFT);
        GameSteps.await(9);
        phone.press(Phone.SOFT_LEFT);
        // Clear removes the last digit, leaving the twelve that end up in the reg record.
        phone.press(Phone.CLEAR);
        phone.press(Phone.SOFT_LEFT);
        GameSteps.await(12);
        assertEquals(23, GameCanvas.menu.page);
        assertEquals("012345678456", new String(Resources.loadRecord("reg")));
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);

        // the server has forgotten the registration, but knows the number the phone sends
        GameSteps.server.drop("012345678456");
        GameSteps.restart();
        GameSteps.skipLogos();
        GameSteps.await(12);
        assertTrue(GameSteps.seen.contains(10));
        assertFalse(GameSteps.seen.contains(8));
        assertEquals(23, GameSteps.get("GameCanvas", "menu", "page"));
    }
}
