/*
 * JUnit checks of how UiTheme looks up settings, reads line files, parses hex colours and splits
 * ¬-separated values, and how GameCanvas.wrapText breaks text into lines.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import engine.GameCanvas;
import engine.TextRenderer;

/** The rules the menu program rests on: settings, data files, colours, fields, wrapping. */
public class EngineRulesTest {
    /** Every character one pixel wide. */
    private static final TextRenderer ONE_PX = new TextRenderer() {
        // The drawing methods return x untouched; the width of a text is its character count.
        public int drawText(Graphics g, String t, int x, int y, int a) { return x; }
        public int drawTextClipped(Graphics g, String t, int x, int y, int a, boolean b) { return x; }
        public int drawTextAligned(Graphics g, String t, int x, int y, boolean l) { return x; }
        public int getLineHeight() { return 1; }
        public int measureWidth(String text) { return text.length(); }
    };

    private static Vector lines(String... values) {
        Vector v = new Vector();
        for (String s : values) v.addElement(s);
        return v;
    }

    @Test
    public void findSettingTakesTheLastExactNameAndThrowsWhenMissing() {
        // titleX=1 and titleX=3 both match titleX, and the later one wins; titleXY=2 does not
        // match, since the name must be followed directly by =.
        Vector v = lines("titleX=1", "titleXY=2", "titleX=3");
        assertEquals("3", UiTheme.findSetting("titleX", v));
        assertEquals("2", UiTheme.findSetting("titleXY", v));
        try {
            // title is only a prefix of the stored names, so no line matches, and the error names
            // the missing title=.
            UiTheme.findSetting("title", v);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unable to find title=", e.getMessage());
        }
    }

    @Test
    public void readLinesTrimsCrlfTurnsBarsIntoLineBreaksAndNeedsAFinalNewline() throws Exception {
        File dir = new File(EngineRulesTest.class.getResource("EngineRulesTest.class").toURI()).getParentFile();
        File f = new File(dir, "rules.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // CRLF endings are trimmed, | becomes a line break while ¬ stays, and "unfinished"
            // lacks a final newline, so it is left out.
            out.write("a=1\r\nContent:P=x|y¬z\r\nunfinished".getBytes("UTF-8"));
        }
        try {
            Vector v = UiTheme.readLines("/rules.txt");
            assertEquals(lines("a=1", "Content:P=x\ny¬z"), v);
        } finally {
            f.delete();
        }
    }

    @Test
    public void parseHexColourReadsEitherCaseAndRejectsOtherDigits() {
        assertEquals(0xFF9900, UiTheme.parseHexColour("FF9900"));
        assertEquals(0x2369a2, UiTheme.parseHexColour("2369a2"));
        assertEquals(0, UiTheme.parseHexColour(""));
        try {
            UiTheme.parseHexColour("00GG00");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Invalid hex colour: 00GG00", e.getMessage());
        }
    }

    @Test
    public void splitValuesKeepsEmptyFields() {
        assertArrayEquals(new String[] {"Link", "", "Keys"}, UiTheme.splitValues("Link¬¬Keys"));
        assertArrayEquals(new String[] {"t"}, UiTheme.splitValues("t"));
        // Only lower-case t reads as true, so T gives false.
        assertArrayEquals(new boolean[] {true, false, false}, UiTheme.parseBooleans("t¬f¬T"));
    }

    @Test
    public void wrapTextBreaksAtSpacesOrLettersAndAtLineBreaks() {
        // In the expected lines a word keeps its trailing space: "aaa " plus "bbb " would measure
        // 8, over the width of 7. "bbb ccc" measures exactly 7.
        assertEquals(lines("aaa ", "bbb ccc", "dd"),
                GameCanvas.wrapText("aaa bbb ccc\ndd", ONE_PX, 7, false));
        // With the last argument true, a word is cut at letters: 7 letters at width 3 give lines
        // of 3, 3 and 1.
        assertEquals(lines("abc", "def", "g"), GameCanvas.wrapText("abcdefg", ONE_PX, 3, true));
        // A link marker is never split from its letter.
        assertEquals(lines("ab¬s", "c"), GameCanvas.wrapText("ab¬sc", ONE_PX, 3, true));
        assertEquals(0, GameCanvas.wrapText("", ONE_PX, 3, false).size());
    }
}
