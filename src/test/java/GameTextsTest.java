/*
 * Resources and Network keep texts and flags in static fields, so each test that reads them first
 * loads strs.txt or sets the flags itself.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The texts without the phone: strs.txt, wrapText and the error messages. */
public class GameTextsTest {
    static String s(int id) {
        return Resources.getString(id);
    }

    @Test
    public void wrapTextBreaksAtTheSeparatorAndBetweenWords() {
        // At width 9, 'one two' (7 chars) fits and 'three' starts a new line, two separators in a
        // row leave an empty line, and a ten-letter word at width 4 is cut 4, 4, 2.
        assertArrayEquals(new String[] { "" }, Resources.wrapText("", 23, "\n", 1));
        assertArrayEquals(new String[] { "one two", "three", "", "four" }, Resources.wrapText("one two three\n\nfour", 9, "\n", 1));
        assertArrayEquals(new String[] { "abcd", "efgh", "ij" }, Resources.wrapText("abcdefghij", 4, "\n", 1));
        // A last argument of 0 keeps the leading blank that 1 drops.
        assertArrayEquals(new String[] { " 1-GB" }, Resources.wrapText(" 1-GB", 23, "\n", 0));
        assertArrayEquals(new String[] { "1-GB" }, Resources.wrapText(" 1-GB", 23, "\n", 1));
    }

    @Test
    public void everyOptionsSectionHoldsEveryTextInItsShape() {
        String[] codes = { "en", "de", "fr", "es", "it" };
        for (int section = 1; section <= 5; section++) {
            // Section 0 loads with true, then the option's section with false; together they must
            // fill ids 0 to 70 and leave 71 null.
            Resources.loadStrings("strs.txt", 0, true);
            Resources.loadStrings("strs.txt", section, false);
            for (int id = 0; id <= 70; id++) assertFalse(section + ":" + id, s(id) == null || s(id).isEmpty());
            assertNull(s(71));
            // Section 3, for example, must hold fr at id 17.
            assertEquals(codes[section - 1], s(14 + section));
            assertFalse(s(4 + section).contains("\n"));
            assertTrue(Resources.wrapText(s(Resources.TEXT_VERSION), 23, "\n", 0).length >= 2);
            assertTrue(Resources.wrapText(s(Resources.MSG_REGISTERING), 20, "\n", 1).length
                    <= Resources.wrapText(s(Resources.TEXT_OPTIONS), 23, "\n", 1).length);
        }
    }

    @Test
    public void errorMessageGivesEachCodeGroupItsTextAndTheServersTextFirst() {
        Resources.loadStrings("strs.txt", 0, true);
        Resources.loadStrings("strs.txt", 1, false);
        Network.errorText = null;
        Network.debug = false;
        // Codes pair with ids by index: 503 and 599 share ERR_5XX, 651 and 652 share ERR_651, and
        // 404 and 600 get ERR_GENERIC.
        int[] codes = { 501, 530, 503, 599, 601, 602, 603, 604, 620, 621, 622, 651, 652, 701, 702, 404, 600 };
        int[] ids = { Resources.ERR_501, Resources.ERR_530, Resources.ERR_5XX, Resources.ERR_5XX, Resources.ERR_601,
                Resources.ERR_602, Resources.ERR_603, Resources.ERR_604, Resources.ERR_620, Resources.ERR_621,
                Resources.ERR_622, Resources.ERR_651, Resources.ERR_651, Resources.ERR_701, Resources.ERR_702,
                Resources.ERR_GENERIC, Resources.ERR_GENERIC };
        for (int i = 0; i < codes.length; i++) assertEquals(s(ids[i]), GameCanvas.errorMessage(codes[i]));
        // Debug puts Code and the number on a first line, and a set errorText replaces the code's
        // own text with or without debug.
        Network.debug = true;
        assertEquals("Code 601\n" + s(Resources.ERR_601), GameCanvas.errorMessage(601));
        Network.errorText = "Closed";
        assertEquals("Code 503\nClosed", GameCanvas.errorMessage(503));
        Network.debug = false;
        assertEquals("Closed", GameCanvas.errorMessage(503));
    }
}
