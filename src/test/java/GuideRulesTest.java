/*
 * Starts a local HTTP server on the JAD's port that records each request's path and body, then
 * starts RoughGuide in the Phone host and takes ResourceManager's singleton. The tests set the
 * manager's slots and ask for resources on behalf of Waiting screens. Loading happens on other
 * threads, so they poll with waitFor until the callbacks land. The server, the requests list and
 * the manager are shared by every test, so each test sets the slots it depends on before asking.
 * Binary documents are written with DataOutputStream in the layout the stream readers take: city
 * id, category count, then per category its id, place count and places.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import harness.Phone;

/**
 * The rules the jobs rest on, with the guide started in the headless host (its settings come
 * from the JAD): TextUtil, ResourceManager's slots and request bodies, and the data streams.
 */
public class GuideRulesTest {
    /**
     * Set once in start() and kept for all tests, with the slots each test left behind.
     */
    static ResourceManager rm;
    static HttpServer server;
    /**
     * Written by the server's handler and read by the test thread, hence a concurrent list.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // Records each request on the JAD's port; the city map gets a PNG and MapMetrics, Barcelona's
        // data and Seville's category 2 their documents, the rest 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8802), 0);
        server.createContext("/", exchange -> {
            // Joins path and body with "?", so a POSTed form reads like a query string, and the
            // assertions compare against that form.
            String request = exchange.getRequestURI().getPath() + "?" + new String(readAll(exchange.getRequestBody()), "UTF-8");
            requests.add(request);
            if (exchange.getRequestURI().getPath().equals("/citymap")) {
                byte[] png = readAll(GuideRulesTest.class.getResourceAsStream("/resources/images/220/poi.png"));
                // The first three metrics are numbers. The test on map metrics expects the
                // non-numeric fourth to leave the value it already had.
                exchange.getResponseHeaders().set("MapMetrics", "51.6,-0.2,51.4,east");
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
            } else if (request.startsWith("/city?") && request.contains("&id=42&") || request.contains("&idCity=43&idCat=2&")) {
                byte[] document = document(request.startsWith("/city?"));
                exchange.sendResponseHeaders(200, document.length);
                exchange.getResponseBody().write(document);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // The server is started first, so the guide's first requests find it listening.
        Phone.start("RoughGuide");
        rm = ResourceManager.getInstance();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies byte by byte until read() returns -1 at the end of the stream.
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** A screen that records what the loader tells it. */
    static class Waiting implements Screen {
        /**
         * The loader calls these methods from its own threads, so concurrent lists are used.
         */
        final List<Integer> loaded = new CopyOnWriteArrayList<>(), failures = new CopyOnWriteArrayList<>();
        public void resourceLoaded(int resource) { loaded.add(resource); }
        public void showProgress(int resource, int contentType, int stage, int percent) { }
        public void resourceUnavailable(int code) { failures.add(code); }
        public int getPosition() { return 0; }
        public void refresh() { }
        public void load() { }
        public void unload() { }
    }

    @Test
    public void splitKeepsEmptyFields() {
        // Empty fields are kept, including a trailing one. Empty input gives one empty field.
        // Characters other than the given separator stay in the field.
        assertArrayEquals(new String[] {"a", "", "b"}, TextUtil.split("a,,b", ','));
        assertArrayEquals(new String[] {"a", ""}, TextUtil.split("a,", ','));
        assertArrayEquals(new String[] {""}, TextUtil.split("", ','));
        assertArrayEquals(new String[] {"1.5;2"}, TextUtil.split("1.5;2", ','));
    }

    /**
     * The timeout turns a wrap loop that stops advancing into a failure instead of a hang.
     */
    @Test(timeout = 10000)
    public void wrapBreaksAtSpacesNewlinesAndInsideLongWords() {
        Font font = Assets.smallFont;
        assertArrayEquals(new String[] {"short"}, TextUtil.wrap("short", font, 100, 100));
        assertArrayEquals(new String[] {"one", "two"}, TextUtil.wrap("one\ntwo", font, 100, 100));
        String text = "the quick brown fox jumps over the lazy dog again and again";
        String[] lines = TextUtil.wrap(text, font, 60, 60);
        assertTrue(lines.length > 3);
        // Joining with single spaces restores the text, so each break consumes exactly one space.
        assertEquals(text, String.join(" ", lines));
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) < 60);
        }
        String[] word = TextUtil.wrap("abcdefghijklmnopqrstuvwxyz", font, 40, 40);
        assertTrue(word.length > 1);
        assertEquals("abcdefghijklmnopqrstuvwxyz", String.join("", word));
        // A 0 in the third argument returns the text as one line.
        assertArrayEquals(new String[] {text}, TextUtil.wrap(text, font, 0, 60));
        // Even a single character wider than 3 pixels takes a line of its own, so wrapping always
        // advances.
        assertArrayEquals(new String[] {"W", "W"}, TextUtil.wrap("WW", font, 3, 3));
    }

    @Test
    public void slotsHoldTheCurrentIdsAndANewIdDropsWhatTheSlotHeld() {
        Waiting screen = new Waiting();
        // Slot 0 holds the country and slot 1 the city. Id 41 is Madrid in country 4's city list.
        rm.setSlot(0, 4);
        rm.setSlot(1, 41);
        assertEquals("Madrid", rm.getCurrentCity().getName());
        assertEquals(41, rm.getSlotId(ResourceManager.CITY));
        // With a matching id, the held city comes back at once, without a load.
        assertSame(rm.getCurrentCity(), rm.fetchResource(ResourceManager.CURRENT_CITY, 41, screen));
        // The first request returns null and starts a load. Once resourceLoaded arrives, the same
        // call returns the 240-pixel-wide image.
        assertNull(rm.getResource(ResourceManager.COUNTRY_MAP, screen));
        assertTrue(waitFor(() -> screen.loaded.contains(ResourceManager.COUNTRY_MAP)));
        Image map = (Image) rm.getResource(ResourceManager.COUNTRY_MAP, screen);
        assertEquals(240, map.getWidth());
        // Setting the id the slot already holds keeps the cached map; a different id drops it.
        rm.setSlot(0, 4);
        assertSame(map, rm.getResource(ResourceManager.COUNTRY_MAP, screen));
        rm.setSlot(0, 1);
        assertNull(rm.getResource(ResourceManager.COUNTRY_MAP, screen));
    }

    @Test
    public void requestsCarryTheSlotIdsAndMapMetricsAreRead() {
        Waiting screen = new Waiting();
        rm.setSlot(1, 7);
        // A category id packs the city id above the low 8 bits and the category below them: (7 <<
        // 8) | 3 = 1795.
        int category = (7 << 8) | 3;
        rm.setSlot(2, category);
        String uid = "uid=" + Prefs.getUid();
        // The server has no document for this, so its 404 reaches the screen through
        // resourceUnavailable.
        assertNull(rm.fetchResource(ResourceManager.DOC, category, screen));
        assertTrue(waitFor(() -> screen.failures.contains(404)));
        // idCity=7 and idCat=3 are unpacked from 1795.
        assertEquals("/category?" + uid + "&idCity=7&idCat=3&bFull=TRUE&lc=en", requests.get(requests.size() - 1));
        rm.setSlot(3, 705);
        rm.fetchResource(ResourceManager.PLACE, 705, screen);
        assertTrue(waitFor(() -> screen.failures.size() == 2));
        assertEquals("/place?" + uid + "&id=705&lc=en", requests.get(requests.size() - 1));
        // The test writes into the array getMapMetrics returns and expects the value to outlive
        // the fetch.
        rm.getMapMetrics()[3] = 0.5;
        rm.fetchResource(ResourceManager.MAP, category, screen);
        assertTrue(waitFor(() -> screen.loaded.contains(ResourceManager.MAP)));
        assertTrue(requests.get(requests.size() - 1), requests.get(requests.size() - 1)
                .matches("/citymap\\?" + uid + "&idcity=7&idcat=3&X=176&Y=220&zoom=[0-9.]+&lc=en"));
        assertArrayEquals(new double[] {51.6, -0.2, 51.4, 0.5}, rm.getMapMetrics(), 0);
    }

    static boolean waitFor(java.util.function.BooleanSupplier condition) {
        // Polls up to 100 times, 50 ms apart, about five seconds in all, then checks once more.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Phone.pause(50);
        }
        return condition.getAsBoolean();
    }

    /** Barcelona's city data, whose category 9 has no definition, or a category 2 alone. */
    static byte[] document(boolean city) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Only the city document starts with the city id (42) and the category count (2). The
        // category document starts directly at its category.
        if (city) {
            out.writeInt(42);
            out.writeInt(2);
        }
        for (int category : city ? new int[] {2, 9} : new int[] {2}) {
            out.writeInt(category);
            out.writeInt(1);
            // Each category holds one place, 4200 plus the category number, written without
            // details.
            place(out, 4200 + category, "Place " + category, false);
        }
        return bytes.toByteArray();
    }

    @Test
    public void categoriesWithoutADefinitionTakeNoSlot() {
        rm.setSlot(0, 4);
        rm.setSlot(1, 42);
        CategoryScreen grid = new CategoryScreen(null, rm);
        grid.load();
        // Barcelona's data lists categories 2 and 9. Only index 1 is expected visible, so the
        // undefined category 9 adds nothing to the grid.
        assertTrue(waitFor(() -> java.util.Arrays.equals(new int[] {1}, grid.visibleIndexes)));
    }

    @Test
    public void categoryMapTakesItsPlacesArrivingAfterItsMap() {
        Waiting screen = new Waiting();
        rm.setSlot(0, 4);
        rm.setSlot(1, 43);
        rm.setSlot(2, (43 << 8) | 2);
        // The map for city 43's category 2 is loaded first. The PoiScreen then finds it held and
        // still has to wait for the places from the category document.
        assertNull(rm.getResource(ResourceManager.MAP, screen));
        assertTrue(waitFor(() -> screen.loaded.contains(ResourceManager.MAP)));
        PoiScreen map = new PoiScreen(null, rm, 2);
        map.load();
        // The map is held and the places are still asked for; once they come, the map is ready.
        assertTrue(waitFor(() -> !Assets.hourglassSprite.isVisible()));
    }

    /**
     * Layout: id, two doubles, name, a details flag, and only with details six strings and a
     * boolean, which the test below reads back as code, hours, description, web address, phone and
     * hasMap.
     */
    static void place(DataOutputStream out, int id, String name, boolean details) throws java.io.IOException {
        out.writeInt(id);
        out.writeDouble(51.5);
        out.writeDouble(-0.1);
        out.writeUTF(name);
        out.writeBoolean(details);
        if (details) {
            for (String s : new String[] {"EC3N", "9-17", "A castle.", "unused", "www.example.org", "+44 1"}) {
                out.writeUTF(s);
            }
            out.writeBoolean(true);
        }
    }

    @Test
    public void streamsReadCitiesCategoriesAndPlaces() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // City 11 with 2 categories: category 1 has places 101 (with details) and 102, and
        // category 4 has none.
        out.writeInt(11);
        out.writeInt(2);
        out.writeInt(1);
        out.writeInt(2);
        place(out, 101, "Tower", true);
        place(out, 102, "Bridge", false);
        out.writeInt(4);
        out.writeInt(0);
        CityData city = (CityData) ObjectLoader.loadFromBytes(CityData.class, bytes.toByteArray());
        // findCategory takes the packed id, (11 << 8) | 1 = 2817; the bare category number 1 finds
        // nothing.
        Category sights = city.findCategory((11 << 8) | 1);
        assertEquals(1, Category.getCategoryId(sights.getId()));
        assertNull(city.findCategory(1));
        // Asking a city for a DOC returns the category itself, but null for category 4 with no
        // places and for category 9, which is absent.
        assertSame(sights, city.create(ResourceManager.DOC, sights.getId()));
        assertNull(city.create(ResourceManager.DOC, (11 << 8) | 4));
        assertNull(city.create(ResourceManager.DOC, (11 << 8) | 9));
        // A place is created only when it has details: 102 has none, and 109 does not exist.
        Place tower = (Place) sights.create(ResourceManager.PLACE, 101);
        assertNull(sights.create(ResourceManager.PLACE, 102));
        assertNull(sights.create(ResourceManager.PLACE, 109));
        assertEquals("EC3N", tower.getCode());
        assertEquals("9-17", tower.getOpeningHours());
        assertEquals("A castle.", tower.getDescription());
        assertEquals("www.example.org", tower.getWebAddress());
        assertEquals("+44 1", tower.getPhoneNumber());
        assertTrue(tower.hasMap());

        // reset() empties the buffer that out still writes into, so bytes holds only the new
        // record.
        bytes.reset();
        place(out, 101, "Tower again", false);
        // A record without details replaces the name but keeps the description read earlier.
        tower.readFrom(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("Tower again", tower.getName());
        assertEquals("A castle.", tower.getDescription());
        try {
            // Category 1 declares 2 places, but no place bytes follow, so reading must end in
            // EOFException.
            ObjectLoader.loadFromBytes(Category.class, new byte[] {0, 0, 0, 1, 0, 0, 0, 2});
            fail("a short stream reads");
        } catch (EOFException e) {
            // as expected
        }
    }
}
