/*
 * Drives the Mahjong MIDlet on a simulated phone, checking pixels of the drawn screen, the static
 * game state and the record store. Each test first calls start, which waits until the engine
 * canvas is current and the gradient's left edge is painted. Key presses are followed by waitFor
 * polls, because screens change and repaint after the press returns. Screen.current tells which
 * screen is up: the tests expect 0 for the menu, 1 for the game and 2 for the credits. The last
 * tests call the MIDlet's box drawing and text loading directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Phone;
import prizeplay.Engine;
import prizeplay.Screen;
import prizeplay.Ui;

/** Mahjong on the stand-in prizeplay engine in the headless host: its jobs, then its rules. */
public class MahjongTest {
    /**
     * Colours without the alpha byte: the gradient's edge and middle, a message box frame, the
     * selected item's bar and the game board.
     */
    static final int EDGE = 0xFF4729, MIDDLE = 0xFF924E, BOX_FRAME = 0x5A1A08, BAR = 0xFFE070, BOARD = 0x0B4D2E;

    Phone phone;

    Phone start() {
        phone = Phone.start("unnamed.Mahjong");
        assertTrue(phone.waitFor(() -> phone.current() instanceof Engine && rgb(0, 120) == EDGE, 10000));
        return phone;
    }

    int rgb(int x, int y) {
        // Masks off alpha so pixel values compare with the 24-bit constants.
        return phone.screen().getRGB(x, y) & 0xFFFFFF;
    }

    boolean shows(int screen) {
        // Polls for up to two seconds, since a key press changes the screen after the press
        // returns.
        return phone.waitFor(() -> Screen.current == screen, 2000);
    }

    @Test
    public void menuShowsOnTheGradientWithHeaderAndMovesTheSelectedBox() {
        start();
        // The gradient spans 176 columns, so column 88 holds the middle colour and column 175 the
        // edge colour again.
        assertEquals(MIDDLE, rgb(88, 120));
        assertEquals(EDGE, rgb(175, 120));
        boolean text = false;
        for (int x = 1; x < 60; ++x)
            text |= rgb(x, 4) == 0xFFFFFF;
        assertTrue("tip text in the header", text);
        // the selected box, drawn apart at TOP 24 + getItemY(1), its bar 4 rows down
        assertEquals(BAR, rgb(20, 24 + 21 + 4));
        phone.press(Phone.DOWN);
        // One DOWN moves the bar 10 rows, from row 49 to row 59, and the old row loses the bar
        // colour.
        assertTrue(phone.waitFor(() -> rgb(20, 24 + 31 + 4) == BAR, 2000));
        assertTrue(rgb(20, 24 + 21 + 4) != BAR);
    }

    @Test
    public void textsLoadAtStartAndAgainOnRefresh() {
        start();
        assertEquals("Tip: match pairs", GameTexts.tipText);
        assertEquals("Play", Ui.labels[Ui.PLAY]);
        // Clearing both statics first proves that the refresh loads them again, rather than the
        // values from start simply remaining.
        GameTexts.tipText = null;
        Ui.labels[Ui.PLAY] = null;
        phone.press(Phone.FIRE);
        phone.press('*');
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(() -> "Tip: match pairs".equals(GameTexts.tipText) && "Play".equals(Ui.labels[Ui.PLAY]),
                2000));
    }

    @Test
    public void creditsShowTheCentredLogoAndReturn() {
        start();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(shows(2));
        // the logo's white top frame, 96 wide, centred: x 40 to 135
        assertTrue(phone.waitFor(() -> {
            // Requiring non-white just outside both ends excludes a wider white area, so only a
            // frame exactly 96 columns wide matches.
            for (int y = 20; y < 200; ++y)
                if (rgb(40, y) == 0xFFFFFF && rgb(135, y) == 0xFFFFFF && rgb(39, y) != 0xFFFFFF && rgb(136, y) != 0xFFFFFF)
                    return true;
            return false;
        }, 6000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(shows(0));
    }

    /**
     * Reads record 1 of the mahjong store without creating the store; any exception, such as no
     * store yet, gives null, so callers can poll until the save appears.
     */
    static byte[] saved() {
        try {
            return RecordStore.openRecordStore("mahjong", false).getRecord(1);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void gameShowsTheBoardAndLeavingSavesTheData() throws Exception {
        start();
        // The values set before entering the game are the ones expected in the save after leaving
        // it.
        GameState.level = 2;
        GameState.score = 30;
        GameState.highScore = 50;
        phone.press(Phone.FIRE);
        assertTrue(shows(1));
        assertEquals(BOARD, rgb(2, 30));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(shows(0));
        // the menu shows before the save is written
        assertTrue(phone.waitFor(() -> saved() != null, 2000));
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(saved()));
        // The first two ints are skipped; a 3 follows, then level, score and high score in that
        // order.
        in.readInt();
        in.readInt();
        assertEquals(3, in.readInt());
        assertArrayEquals(new int[]{2, 30, 50}, new int[]{in.readInt(), in.readInt(), in.readInt()});
    }

    @Test
    public void newGameResetsTheStateAndTheHostsPauseAndResumeGoThroughTheMidlet() throws Exception {
        start();
        GameState.level = 3;
        GameState.score = 40;
        GameState.highScore = 10;
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(shows(1));
        // The new game entry resets level to 1 and score to 0 but keeps the high score of 10.
        assertArrayEquals(new int[]{1, 0, 10}, new int[]{GameState.level, GameState.score, GameState.highScore});
        // the window's minimise and restore: the host calls the MIDlet's pauseApp and startApp
        MIDletBridge.getMIDletAccess().pauseApp();
        // While paused, a box frame covers the board at (20, 80); resuming repaints the board
        // there.
        assertTrue(phone.waitFor(() -> rgb(20, 80) == BOX_FRAME, 2000));
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(phone.waitFor(() -> rgb(20, 80) == BOARD, 2000));
    }

    @Test
    public void messageShowsOnTheCurrentScreen() {
        start();
        for (int i = 0; i < 3; ++i)
            phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(shows(3));
        assertTrue(rgb(20, 110) != BOX_FRAME);
        ((Mahjong) phone.midlet()).onCurrentMessage(false, "Offline", true);
        // Checked without waiting, so onCurrentMessage must have painted the frame by the time it
        // returns.
        assertEquals(BOX_FRAME, rgb(20, 110));
    }

    @Test
    public void gradientIsMirroredFromTheEdgesToTheMiddle() {
        start();
        int[] c = Mahjong.gradientColors;
        // One entry per column; entry i equals entry 175 - i, so the row is symmetric about its
        // centre.
        assertEquals(176, c.length);
        for (int i = 0; i < 88; ++i)
            assertEquals(c[i], c[175 - i]);
        assertEquals(EDGE, c[0] & 0xFFFFFF);
        assertEquals(MIDDLE, c[87] & 0xFFFFFF);
    }

    /** Which source row of a 36-row box image each drawn row comes from (-1: nothing drawn). */
    int[] boxRows(int items, boolean selected) {
        // Each source pixel's low byte holds its own row: index i over two columns gives row i /
        // 2, so a drawn pixel's colour names the source row it came from.
        int[] rgb = new int[2 * 36];
        for (int i = 0; i < rgb.length; ++i)
            rgb[i] = 0xFF000000 | i / 2;
        // A new mutable image starts white, so a row left white was not drawn and maps to -1.
        Image target = Image.createImage(2, 60);
        ((Mahjong) phone.midlet()).drawMenuBox(target.getGraphics(), 0, 0, new String[items], selected,
                Image.createRGBImage(rgb, 2, 36, false), Engine.font, -1);
        target.getRGB(rgb = new int[120], 0, 2, 0, 0, 2, 60);
        int[] rows = new int[60];
        for (int y = 0; y < 60; ++y)
            rows[y] = (rgb[2 * y] & 0xFFFFFF) == 0xFFFFFF ? -1 : rgb[2 * y] & 0xFF;
        return rows;
    }

    @Test
    public void menuBoxIsTopMiddleStripsAndBottomOfOneState() {
        start();
        int[] rows = boxRows(3, true);
        // Three selected items: rows 0 to 5 copy source rows 0 to 5, rows 6 to 30 repeat source
        // rows 6 to 10 five times, and rows 31 to 37 copy source rows 11 to 17, a 38-row box.
        for (int y = 0; y < 6; ++y)
            assertEquals(y, rows[y]);
        for (int y = 6; y < 31; ++y)
            assertEquals(6 + (y - 6) % 5, rows[y]);
        for (int y = 31; y < 38; ++y)
            assertEquals(y - 20, rows[y]);
        assertEquals(-1, rows[38]);
        // One unselected item draws source rows 18 to 35 unchanged, 18 rows, so the unselected
        // state is the lower half of the image and the selected state the upper half.
        rows = boxRows(1, false);
        for (int y = 0; y < 18; ++y)
            assertEquals(18 + y, rows[y]);
        assertEquals(-1, rows[18]);
    }

    @Test
    public void textsAreReadInTheResourcesOrder() throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/GM"));
        // Reads the first 42 UTF strings of the resource in sequence; loadTexts must take its
        // texts in that same order.
        String[] gm = new String[42];
        for (int i = 0; i < gm.length; ++i)
            gm[i] = in.readUTF();
        GameTexts.loadTexts();
        assertEquals(gm[0], GameTexts.loadingText);
        assertEquals(gm[27], GameTexts.resetText);
        assertEquals(gm[28], GameTexts.tipText);
        assertEquals(gm[29], GameTexts.aboutText);
        assertEquals(gm[30], GameTexts.menuItems[2]);
        // Indices 31 to 41 fill slot texts 0 to 10, eleven entries.
        assertEquals(gm[31], GameTexts.slotTexts[0]);
        assertEquals(gm[41], GameTexts.slotTexts[10]);
    }
}
