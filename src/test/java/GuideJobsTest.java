/*
 * Each test starts on the screen the one before it left, so the name-sorted order is required: t1
 * ends on the country map, t4 on a city's categories, t6 on a place's details, and t9 exits and
 * starts the guide again. The helpers read fields by name through the phone and wait for screens
 * by class name. Most checks wait with a time limit, since keys reach the screens on a thread of
 * their own.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import harness.Phone;
import server.GuideServer;

/**
 * The guide's jobs, one test each, run in this order on one phone: RoughGuide and its screens in
 * MicroEmulator's headless host, against the stand-in server on the JAD's loopback port.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuideJobsTest {
    /**
     * Set once in start; rm is taken before any restart, so t2 to t4 read countries and map
     * metrics of the first run through it.
     */
    static Phone phone;
    static ResourceManager rm;

    @BeforeClass
    public static void start() throws Exception {
        // The server comes up before the phone, so the guide's first downloads find it.
        GuideServer.start(8802);
        phone = Phone.start("RoughGuide");
        rm = ResourceManager.getInstance();
    }

    @AfterClass
    public static void stop() {
        GuideServer.stop();
    }

    /** The class as the guide's last start loaded it: a later start loads its classes anew. */
    static Class<?> type(Class<?> c) {
        return phone.type(c.getName());
    }

    /**
     * Reads a field by name through the phone; given a Class, as in mapReady, it reads a static
     * field.
     */
    static Object get(Object target, String name) {
        return phone.get(target, name);
    }

    /**
     * Fires the Command held in the current screen's named field, as if it were chosen from the
     * screen's menu.
     */
    static void command(String name) {
        phone.command((Command) get(phone.current(), name));
    }

    /**
     * Title of the current screen's header: CategoryScreen keeps it in statusBar, the other
     * screens used here in infoPanel.
     */
    static String header() {
        return (String) get(get(phone.current(), phone.current() instanceof CategoryScreen ? "statusBar" : "infoPanel"), "title");
    }

    /**
     * Waits up to 5 s for the current Displayable to be an instance of the run's own class of that
     * name, so the check still works after a restart.
     */
    static boolean shows(Class<?> screen) {
        return phone.waitFor(() -> type(screen).isInstance(phone.current()), 5000);
    }

    /**
     * The category grid counts as ready once its categories are set and its first sprite is
     * loaded.
     */
    static boolean gridReady() {
        return phone.waitFor(() -> get(phone.current(), "categories") != null && ((Object[]) get(phone.current(), "sprites"))[0] != null, 5000);
    }

    /** The map screen takes keys once both its map and its markers are in. */
    static boolean mapReady() {
        return phone.waitFor(() -> type(PoiScreen.class).isInstance(phone.current()) && get(PoiScreen.class, "mapImage") != null
                && get(phone.current(), "pois") != null, 5000);
    }

    /** Waits for what a key leads to: the host hands keys to the screen on a thread of its own. */
    static void expect(Object expected, java.util.function.Supplier<Object> actual) {
        // The wait's result is ignored, so on a timeout the assert after it reports the last value
        // seen.
        phone.waitFor(() -> expected.equals(actual.get()), 5000);
        assertEquals(expected, actual.get());
    }

    /**
     * Position of the current Screen; t9 reads it as the level that each Back climbs.
     */
    static int position() {
        return ((Screen) phone.current()).getPosition();
    }

    @Test
    public void t1_languageHelpTermsAndAccept() {
        // The guide opens on the language list, and Down with Fire picks the second language,
        // whose texts are French, and leads to the help pages.
        assertTrue(phone.current() instanceof LanguageScreen);
        assertEquals(Config.getMessage("EXIT"), ((Command) get(phone.current(), "exitCommand")).getLabel());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(shows(HelpScreen.class));
        assertEquals("Suivant", Config.getMessage("NEXT"));
        // Three Next commands page through the help to the terms.
        for (int i = 0; i < 3; i++) {
            command("nextCommand");
        }
        assertEquals("Conditions", get(get(phone.current(), "titleBar"), "title"));
        command("acceptCommand");
        assertTrue(shows(ChapterScreen.class));
        Prefs.load(); // as the next start reads it
        assertTrue(Prefs.isAccepted());
        assertEquals("fr", Prefs.getRegion());
    }

    @Test
    public void t2_countryMap() {
        // Starts on the country map that t1 left, where the first selection is the country with
        // index 4.
        ChapterScreen map = (ChapterScreen) phone.current();
        assertTrue(phone.waitFor(() -> get(ChapterScreen.class, "tileImage") != null, 5000));
        assertEquals(4, rm.getCountries()[map.currentIndex].getIndex());
        phone.press(Phone.RIGHT);
        expect("France", () -> rm.getCountries()[map.currentIndex].getTitle());
        // Italy's cell, 170,190 to 220,270, lies past the 176x176 view: it scrolls 44 across and 94 down.
        phone.press(Phone.RIGHT);
        expect(3, () -> rm.getCountries()[map.currentIndex].getIndex());
        assertTrue(phone.waitFor(() -> map.positionX == -44 && map.positionY == -94, 5000));
        // Left then Up reach the United Kingdom, whose name also heads the map's text lines.
        phone.press(Phone.LEFT);
        phone.press(Phone.UP);
        expect("Royaume-Uni", () -> rm.getCountries()[map.currentIndex].getTitle());
        assertEquals("Royaume-Uni", ((String[]) get(map, "lines"))[0]);
        phone.press(Phone.FIRE);
        assertTrue(shows(PoiScreen.class));
        // Fire makes it the current country, index 1, and opens its city map; Back returns to the
        // country map for t3.
        assertEquals(1, rm.getCurrentCountry().getIndex());
        command("backCommand");
        assertTrue(shows(ChapterScreen.class));
    }

    @Test
    public void t3_helpAboutLanguage() {
        // The third help page has a web command, and its request for the server's help page shows
        // up in the phone's REQUESTS.
        command("cmdHelp");
        assertTrue(shows(HelpScreen.class));
        command("nextCommand");
        command("nextCommand");
        command("webCommand");
        assertTrue(Phone.REQUESTS.contains("http://127.0.0.1:8802/help"));
        // Three Backs climb out of the help pages to the country map.
        for (int i = 0; i < 3; i++) {
            command("backCommand");
        }
        assertTrue(shows(ChapterScreen.class));
        command("cmdAbout");
        assertTrue(shows(AboutScreen.class));
        assertTrue(String.join(" ", (String[]) get(phone.current(), "lines")).contains("1.0.0"));
        command("backCommand");
        assertTrue(shows(ChapterScreen.class));
        command("cmdLang");
        assertTrue(shows(LanguageScreen.class));
        // exitCommand on the language list goes back to the map with no change; Up and Fire then
        // pick the first language, English, as the title and Back label show.
        command("exitCommand");
        assertTrue(shows(ChapterScreen.class));
        command("cmdLang");
        assertTrue(shows(LanguageScreen.class));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(shows(ChapterScreen.class));
        assertEquals("United Kingdom", rm.getCountries()[0].getTitle());
        assertEquals("Back", Config.getMessage("BACK"));
    }

    @Test
    public void t4_citiesOfTheCountry() {
        // Waits for the map tile before any key, then Up and Fire open the United Kingdom's
        // cities.
        assertTrue(phone.waitFor(() -> get(ChapterScreen.class, "tileImage") != null, 5000));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(shows(PoiScreen.class));
        assertTrue(mapReady());
        assertEquals("United Kingdom - London", header());
        // Up and Down move between cities and the header follows; Fire on London opens its
        // categories.
        phone.press(Phone.UP);
        expect("United Kingdom - Manchester", GuideJobsTest::header);
        phone.press(Phone.DOWN);
        expect("United Kingdom - London", GuideJobsTest::header);
        phone.press(Phone.FIRE);
        assertTrue(shows(CategoryScreen.class));
    }

    @Test
    public void t5_categoriesOfTheCity() {
        CategoryScreen grid = (CategoryScreen) phone.current();
        assertTrue(gridReady());
        // The load overlay must end at stage 2 and 100 percent, with indexes 0 to 2 as the visible
        // categories.
        assertEquals(2, get(get(ProgressOverlay.class, "instance"), "stage"));
        assertEquals(100, get(get(ProgressOverlay.class, "instance"), "percent"));
        assertArrayEquals(new int[] {0, 1, 2}, grid.visibleIndexes);
        expect("Sights - London", GuideJobsTest::header);
        phone.press(Phone.RIGHT);
        expect("Museums - London", GuideJobsTest::header);
        // Fire on Museums opens a DetailScreen headed British Museum straight away, with no map in
        // between.
        phone.press(Phone.FIRE);
        assertTrue(shows(DetailScreen.class));
        assertTrue(phone.waitFor(() -> "British Museum".equals(header()), 5000));
        command("backCommand");
        assertTrue(shows(CategoryScreen.class));
        // The Strand Grill has a phone number and no web address: Down keeps the call link.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertTrue(mapReady());
        expect("The Strand Grill", GuideJobsTest::header);
        phone.press(Phone.FIRE);
        assertTrue(shows(DetailScreen.class));
        assertTrue(phone.waitFor(() -> ((DetailScreen) phone.current()).lines != null, 5000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(() -> Phone.REQUESTS.contains("tel:+44 20 0000 0105"), 5000));
        assertFalse(Phone.REQUESTS.contains("http://"));
        // Two Backs leave the details and the map; Left twice from the third category and Fire
        // open the first category's map for t6.
        command("backCommand");
        command("backCommand");
        assertTrue(shows(CategoryScreen.class));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertTrue(shows(PoiScreen.class));
    }

    @Test
    public void t6_placesOnTheCategoryMap() {
        // Position 2, the same one that t9 counts back from.
        assertEquals(2, position());
        assertTrue(mapReady());
        expect("Tower of London", GuideJobsTest::header);
        double[] metrics = rm.getMapMetrics();
        assertTrue(metrics[0] > 51.5081 && metrics[2] < 51.5007 && metrics[1] < -0.1246 && metrics[3] > -0.0759);
        // A pixel of that exact colour must appear somewhere on the screen.
        assertTrue(phone.waitFor(() -> hasPixel(0xC81E1E), 5000));
        // Right moves to the next place and Left back, so Fire opens Tower of London's details for
        // t7.
        phone.press(Phone.RIGHT);
        expect("Big Ben", GuideJobsTest::header);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertTrue(shows(DetailScreen.class));
    }

    /**
     * Scans every pixel with alpha masked off and stops at the first match.
     */
    static boolean hasPixel(int rgb) {
        java.awt.image.BufferedImage screen = phone.screen();
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 0; y < screen.getHeight(); y++) {
                if ((screen.getRGB(x, y) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void t7_placeDetailsLinksAndMap() {
        DetailScreen detail = (DetailScreen) phone.current();
        assertTrue(phone.waitFor(() -> detail.lines != null, 5000));
        String text = String.join("\n", detail.lines);
        assertTrue(text, text.contains("Crown Jewels") && text.contains("EC3N 4AB") && text.contains("9:00-17:30"));
        // Focus starts on 1, whose Fire requests the tel: link; Down moves it to 2, the web link.
        expect(1, () -> get(detail, "focus"));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(() -> Phone.REQUESTS.contains("tel:+44 20 0000 0101"), 5000));
        phone.press(Phone.DOWN);
        expect(2, () -> get(detail, "focus"));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(() -> Phone.REQUESTS.contains("http://www.example.org/tower"), 5000));
        // mainCommand brings a sprite into the details; zoomCommand reloads it at zoom level 2,
        // and Back first drops the zoom to 0 while staying on the DetailScreen.
        command("mainCommand");
        assertTrue(phone.waitFor(() -> get(detail, "sprite") != null, 5000));
        phone.press(Phone.UP);
        expect(2, () -> get(detail, "scrollY"));
        command("zoomCommand");
        assertTrue(phone.waitFor(() -> get(detail, "sprite") != null, 5000));
        assertEquals(2, get(detail, "zoomLevel"));
        command("backCommand");
        assertEquals(0, get(detail, "zoomLevel"));
        assertTrue(phone.current() instanceof DetailScreen);
    }

    @Test
    public void t8_failedDownloadsAreTold() throws Exception {
        // With the server stopped, the map download fails into an Alert ending in code 1004, and
        // dismissing it returns to the details.
        GuideServer.stop();
        command("mainCommand");
        assertTrue(shows(Alert.class));
        assertTrue(((Alert) phone.current()).getString().endsWith("(1004)"));
        phone.command(Alert.DISMISS_COMMAND);
        assertTrue(shows(DetailScreen.class));
        // A place whose details fail to come: the keys wait for it, and Back still leaves.
        command("backCommand");
        command("backCommand");
        assertTrue(mapReady());
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertTrue(shows(Alert.class));
        phone.command(Alert.DISMISS_COMMAND);
        assertTrue(shows(DetailScreen.class));
        phone.press(Phone.DOWN);
        phone.press(Phone.UP);
        // With the server running again, three Backs reach position 0, whose map loads; Up and
        // Fire then pick an entry the server answers with 404, and dismissing that Alert lands on
        // the CategoryScreen.
        GuideServer.start(8802);
        for (int i = 0; i < 3; i++) {
            command("backCommand");
        }
        assertTrue(phone.waitFor(() -> position() == 0, 5000));
        assertTrue(mapReady());
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(shows(Alert.class));
        assertTrue(((Alert) phone.current()).getString().endsWith("(404)"));
        phone.command(Alert.DISMISS_COMMAND);
        assertTrue(shows(CategoryScreen.class));
        // Back to the map, where Down and Fire open a category whose grid does load, the screen t9
        // starts from.
        command("backCommand");
        assertTrue(shows(PoiScreen.class));
        assertTrue(mapReady());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(shows(CategoryScreen.class));
        assertTrue(gridReady());
    }

    @Test
    public void t9_backClimbsAndExitLeaves() {
        // The Select command, as FIRE's release would reach the category's map, which is ready at once.
        command("selectCommand");
        assertTrue(mapReady());
        phone.press(Phone.FIRE);
        assertTrue(shows(DetailScreen.class));
        // Each Back from the details climbs one position, from 2 down to 0; one more Back reaches
        // the country map.
        for (int level = 2; level >= 0; level--) {
            command("backCommand");
            int expected = level;
            assertTrue("level " + expected + " " + phone.current(), phone.waitFor(() -> position() == expected, 5000));
        }
        command("backCommand");
        assertTrue(shows(ChapterScreen.class));
        command("cmdExit");
        // The headless host starts its launcher once the MIDlet has called notifyDestroyed.
        assertTrue(phone.waitFor(() -> !(phone.midlet() instanceof RoughGuide), 5000));
        // A later start in the same host goes straight to the country map, and its downloads work.
        phone.restart();
        assertTrue(shows(ChapterScreen.class));
        // Waits for the new run's map tile before Fire, as t2 and t4 do.
        assertTrue(phone.waitFor(() -> get(ChapterScreen.class, "tileImage") != null, 5000));
        phone.press(Phone.FIRE);
        assertTrue(mapReady());
    }
}
