/*
 * Drives ThemedMenu in the Phone host by key presses and checks MenuScreen's fields and pixels of
 * the screen image. start() fixes the locale, starts the MIDlet and waits for a MenuScreen whose
 * canvas has stopped updating. press() waits the same way before each key and afterwards waits
 * until the display's serial queue has run. scene() reads GameCanvas's private scene field by
 * reflection. After each test, stop() clears the locale and destroys a still-running MIDlet, so
 * the next start gets a new canvas.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

import engine.GameCanvas;
import harness.Phone;
import org.microemu.app.util.MIDletSystemProperties;

/** The menu program, run through ThemedMenu in the headless host. */
public class ThemedMenuTest {
    private Phone phone;

    /** Starts the program and waits for the menu that follows the splash, once painted (a
     *  locale's language is loaded after the menu is set as the scene). */
    private MenuScreen start() {
        // A de-DE locale set by the test is kept. Any other case gets fr-FR, which offers no menu
        // language of its own.
        if (!"de-DE".equals(MIDletSystemProperties.getProperty("microedition.locale")))
            MIDletSystemProperties.setProperty("microedition.locale", "fr-FR");
        phone = Phone.start("ThemedMenu");
        assertTrue("splash hands over", phone.waitFor(() -> scene() instanceof MenuScreen
                && !((GameCanvas) phone.current()).updating, 8000));
        return (MenuScreen) scene();
    }

    private Object scene() {
        try {
            // The field is private, so it must be made accessible first.
            Field f = GameCanvas.class.getDeclaredField("scene");
            f.setAccessible(true);
            return f.get(phone.current());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses once the canvas takes keys (a new scene drops them until painted), then waits until
     *  the host's event thread has handled the key. */
    private void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            // The canvas is taken anew for each press, because a key may have replaced it.
            GameCanvas canvas = (GameCanvas) phone.current();
            phone.waitFor(() -> !canvas.updating, 3000);
            Display display = Display.getDisplay(phone.midlet());
            phone.press(key);
            boolean[] handled = {false};
            // callSerially runs after the events already queued, so handled means the key was
            // processed. A destroyed MIDlet may never run it, which also ends the wait.
            display.callSerially(() -> handled[0] = true);
            phone.waitFor(() -> handled[0] || phone.destroyed(), 3000);
        }
    }

    private boolean quit() {
        return phone.waitFor(() -> !(phone.midlet() instanceof ThemedMenu), 5000);
    }

    /**
     * Scans x from x0 to x1 and y from y0 to y1, ends excluded, ignoring alpha, and stops at the
     * first matching pixel.
     */
    private static boolean has(BufferedImage s, int rgb, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((s.getRGB(x, y) & 0xFFFFFF) == rgb) return true;
        return false;
    }

    @After
    public void stop() {
        MIDletSystemProperties.clearProperty("microedition.locale");
        // Once the MIDlet has quit, the host shows its launcher instead, and there is nothing to
        // destroy.
        if (phone != null && phone.midlet() instanceof ThemedMenu) {
            ((ThemedMenu) phone.midlet()).destroyApp(true);
            quit(); // so that the next start does not find this MIDlet's canvas
        }
    }

    @Test
    public void splashOnBackgroundThenLanguageListOrLocaleLanguage() {
        MIDletSystemProperties.setProperty("microedition.locale", "fr-FR");
        phone = Phone.start("ThemedMenu");
        assertTrue(scene() instanceof SplashScreen);
        BufferedImage s = phone.screen();
        // While the splash shows: the 0x003366 background at a corner, and white near the middle.
        assertEquals(0x003366, s.getRGB(2, 2) & 0xFFFFFF);
        assertEquals(0xFFFFFF, s.getRGB(88, 110) & 0xFFFFFF);
        assertTrue(phone.waitFor(() -> scene() instanceof MenuScreen, 8000));
        MenuScreen m = (MenuScreen) scene();
        // fr-FR gives state 0, the language list; de-DE below goes straight to state 1 with the
        // German main menu.
        assertEquals(0, m.state);
        assertArrayEquals(new String[] {"English", "Deutsch"}, m.items);
        // Ends this MIDlet before starting it again under the other locale.
        stop();

        MIDletSystemProperties.setProperty("microedition.locale", "de-DE");
        m = start();
        assertEquals(1, m.state);
        assertEquals("Hauptmenü", m.title);
    }

    @Test
    public void languageLoadsItsMenuAndLayoutFile() {
        MenuScreen m = start();
        // Before a language is chosen, the layout gives a bitmap title font. After Deutsch is
        // chosen, its layout file gives a system font.
        assertTrue(m.reader.titleFont instanceof engine.BitmapFont);
        press(Phone.DOWN, 1);
        press(Phone.FIRE, 1);
        assertEquals("Hauptmenü", m.title);
        assertEquals("Nachrichten", m.items[0]);
        assertTrue("config2.txt's title font", m.reader.titleFont instanceof engine.SystemFont);
    }

    @Test
    public void menusWrapScrollOpenAndGoBack() {
        MenuScreen m = start();
        press(Phone.FIRE, 1);
        assertEquals("Exit", m.exitLabel);
        assertTrue(m.parentIndices.isEmpty());
        // UP from the first of 4 items wraps to index 3, and DOWN from 3 wraps back to 0.
        press(Phone.UP, 1);
        assertEquals(3, m.selectedIndex);
        press(Phone.DOWN, 1);
        assertEquals(0, m.selectedIndex);
        press(Phone.DOWN, 2);
        press(Phone.FIRE, 1);
        assertEquals("Towns", m.title);
        press(Phone.UP, 1);
        assertEquals("More towns", m.items[m.selectedIndex]);
        // The last item, 16, sits on the bottom row: contentHeight / menuGap rows fit, so the
        // offset is 16 + 1 minus that row count.
        assertEquals(16 + 1 - m.contentHeight / m.menuGap, m.scrollOffset);
        press(Phone.DOWN, 1);
        assertEquals(0, m.scrollOffset);
        // Thirteen steps down from the top select index 13, past the visible rows, so the list has
        // scrolled.
        press(Phone.DOWN, 13);
        int scroll = m.scrollOffset;
        assertTrue(scroll > 0);
        assertTrue("selected item drawn", phone.waitFor(() -> has(phone.screen(), m.selectedColour, 0, 24, 176, 200), 2000));
        press(Phone.FIRE, 1);
        assertEquals(2, m.state);
        assertEquals("Norwich", m.title);
        // Each back restores the selection and scroll the menu had when left. The third back, from
        // the main menu, quits.
        press(Phone.SOFT_RIGHT, 1);
        assertEquals("Towns", m.title);
        assertEquals(13, m.selectedIndex);
        assertEquals(scroll, m.scrollOffset);
        press(Phone.SOFT_RIGHT, 1);
        assertEquals("Main menu", m.title);
        assertEquals(2, m.selectedIndex);
        press(Phone.SOFT_RIGHT, 1);
        assertTrue(quit());
    }

    @Test
    public void pageWrapsScrollsAndShowsInlineImage() {
        MenuScreen m = start();
        press(Phone.FIRE, 1);
        press(Phone.DOWN, 1);
        press(Phone.FIRE, 1);
        press(Phone.DOWN, 1);
        press(Phone.FIRE, 1);
        assertEquals("Keys", m.title);
        // Each wrapped line, trimmed, must fit the header width less a text border on each side.
        int width = m.reader.headerBg.getWidth() - 2 * m.textBorder;
        for (int i = 0; i < m.contentLines.size(); i++)
            assertTrue(m.reader.mainFont.measureWidth(((String) m.contentLines.elementAt(i)).trim()) <= width);
        // Each DOWN scrolls the page by one line, and UP goes back one.
        press(Phone.DOWN, 2);
        assertEquals(2, m.contentScroll);
        press(Phone.UP, 1);
        assertEquals(1, m.contentScroll);

        // Two backs return to the main menu, where UP wraps to its last item and leads to the
        // Autumn page.
        press(Phone.SOFT_RIGHT, 2);
        press(Phone.UP, 1);
        press(Phone.FIRE, 1);
        press(Phone.DOWN, 1);
        press(Phone.FIRE, 1);
        press(Phone.DOWN, 1);
        press(Phone.FIRE, 1);
        assertEquals("Autumn", m.title);
        // Green pixels in the content area come from the page's inline image.
        assertTrue("inline image", has(phone.screen(), 0x339933, 0, 24, 176, 200));
    }

    @Test
    public void linksMoveAndFollowToTheirPage() {
        MenuScreen m = start();
        press(Phone.FIRE, 1);
        press(Phone.DOWN, 1);
        press(Phone.FIRE, 2);
        assertEquals("Getting started", m.title);
        // DOWN moves between the page's two links, and FIRE opens the selected one.
        assertEquals(2, m.links.size());
        press(Phone.DOWN, 1);
        assertEquals(1, m.linkIndex);
        press(Phone.FIRE, 1);
        assertEquals(2, m.state);
        assertEquals("Spring", m.title);
        press(Phone.SOFT_RIGHT, 1);
        // Back from the linked page goes to Archive, the menu that lists it, not to the page that
        // held the link.
        assertEquals(1, m.state);
        assertEquals("Archive", m.title);
    }

    @Test
    public void beaconsAnimateBesideItemsAndTitles() {
        MenuScreen m = start();
        press(Phone.FIRE, 1);
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        // Samples the first hotspot eight times, 60 ms apart. At least two colours must appear,
        // and each from the beacon's red, orange and yellow.
        for (int i = 0; i < 8; i++) {
            seen.add(phone.screen().getRGB(m.hotspotX[0] + 4, m.hotspotY[0] + 4) & 0xFFFFFF);
            Phone.pause(60);
        }
        assertTrue(seen.toString(), seen.size() >= 2);
        assertTrue(java.util.Arrays.asList(0xFF0000, 0xFF9900, 0xFFFF00).containsAll(seen));
        press(Phone.FIRE, 1);
        press(Phone.DOWN, 1);
        press(Phone.FIRE, 2);
        assertEquals("Spring", m.title);
        // On Spring, the first beacon belongs to the title, and its 0xFFCC00 shows in the header
        // band.
        assertEquals(1, m.hotspotIndex[0]);
        assertTrue("title beacon", phone.waitFor(() -> has(phone.screen(), 0xFFCC00, 0, 0, 176, 24), 2000));
    }

    @Test
    public void bitmapAndSystemFontsDrawEachText() {
        MenuScreen m = start();
        press(Phone.FIRE, 1);
        BufferedImage s = phone.screen();
        // The title box is expected to be 52 pixels wide, white inside and background colour just
        // past its right edge.
        assertEquals(8 * 6 + 4, m.titleWidth);
        assertEquals(0xFFFFFF, s.getRGB(m.titleX + 2, m.titleY + 2) & 0xFFFFFF);
        assertEquals(0x003366, s.getRGB(m.titleX + m.titleWidth + 3, m.titleY + 2) & 0xFFFFFF);
        // The first menu row (y 28 to 44) shows the selected colour, the next row black text, and
        // the footer on the right the 0x003366 label.
        assertTrue("selected item", has(s, 0x003366, m.menuTextX, 28, 100, 44));
        assertTrue("menu item", has(s, 0x000000, m.menuTextX, 44, 100, 60));
        assertTrue("footer", has(s, 0x003366, 120, 205, 176, 220));
        press(Phone.DOWN, 1);
        press(Phone.FIRE, 2);
        s = phone.screen();
        assertTrue("page text", has(s, 0x000000, 0, 24, 176, 200));
        assertTrue("selected link", has(s, 0x2369A2, 0, 24, 176, 200) && has(s, 0xFFFFFF, 0, 24, 176, 200));
    }

    @Test
    public void missingSettingShowsErrorThenSoftKeyQuits() throws Exception {
        MenuScreen m = start();
        press(Phone.FIRE, 1);
        // Removing the News options line makes opening News fail. The canvas then holds the error
        // text and paints it, and its left soft key quits.
        m.lines.removeElementAt(m.lines.indexOf("Options:News=Today¬Archive"));
        press(Phone.FIRE, 1);
        Field f = GameCanvas.class.getDeclaredField("errorMessage");
        f.setAccessible(true);
        assertEquals("An error occured: Unable to find Options:News=", f.get(phone.current()));
        assertEquals(0x000000, phone.screen().getRGB(170, 200) & 0xFFFFFF);
        press(Phone.SOFT_LEFT, 1);
        assertTrue(quit());
    }

    @Test
    public void backStackRebuiltByALinkRestoresEachSelectionAndScroll() {
        MenuScreen m = start();
        press(Phone.FIRE, 1);
        press(Phone.UP, 1);
        // UP wraps to the last main item, and two FIREs reach Zennor through a link. Each back
        // then walks the rebuilt stack: More towns, Towns with item 16 selected and scrolled into
        // view, then Main menu with item 2.
        press(Phone.FIRE, 2);
        assertEquals("Zennor", m.title);
        press(Phone.SOFT_RIGHT, 1);
        assertEquals("More towns", m.title);
        press(Phone.SOFT_RIGHT, 1);
        assertEquals("Towns", m.title);
        assertEquals(16, m.selectedIndex);
        assertEquals("selected item in view", 16 + 1 - m.contentHeight / m.menuGap, m.scrollOffset);
        press(Phone.SOFT_RIGHT, 1);
        assertEquals("Main menu", m.title);
        assertEquals(2, m.selectedIndex);
        press(Phone.SOFT_RIGHT, 1);
        assertTrue(quit());
    }
}
