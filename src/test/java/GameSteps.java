import static org.junit.Assert.assertTrue;

import harness.Phone;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import server.GameServer;

/**
 * Test helper: runs the game (Main) in the headless host against the stand-in game server,
 * started in this JVM on the port of the JAD's Game-URL, and records the states it passes. A
 * restart runs the game on its classes loaded anew: get reads the state of the run's own.
 */
class GameSteps {
    static GameServer server;
    static Phone phone;
    /** Every state the canvas has been seen in, in order. */
    static final List<Integer> seen = new CopyOnWriteArrayList<>();

    static Phone start(long latency) throws Exception {
        server = GameServer.start(8803, latency);
        phone = Phone.start("Main");
        Thread t = new Thread(() -> {
            for (int last = -1;; Phone.pause(2)) {
                int state = (Integer) get("GameCanvas", "state");
                if (state != last) seen.add(last = state);
            }
        });
        t.setDaemon(true);
        t.start();
        return phone;
    }

    /** Waits until the canvas is in the state, and the state is recorded in seen. */
    static void await(int state) {
        assertTrue("state " + state + ", seen " + seen, phone.waitFor(() -> (Integer) get("GameCanvas", "state") == state
                && seen.get(seen.size() - 1) == state, 10000));
    }

    /** Any key skips a logo: a digit, which the option choice after them does not take. */
    static void skipLogos() {
        await(1);
        for (int i = 0; i < 3; i++) phone.press('5');
    }

    static void choose(int option) {
        await(2);
        for (int i = 0; i < option; i++) phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_RIGHT);
    }

    /** First run up to the log-in: logos, option 0, terms accepted. */
    static void toLogin() {
        skipLogos();
        choose(0);
        await(7);
        phone.press(Phone.SOFT_LEFT);
    }

    static void type(String digits) {
        for (char c : digits.toCharArray()) phone.press(c);
    }

    /** Registers a number for the JAD's client straight with the server, as an earlier phone did. */
    static void registered(String number) throws Exception {
        new URL("http://127.0.0.1:8803/register?v=2&game=g&client=1&number=" + number).openStream().close();
    }

    /** A first run that reaches the menu: the server knows this client's number. */
    static void toMenu() throws Exception {
        registered("0123456789");
        toLogin();
        await(12);
    }

    /** After an exit, starts the game again from the launcher, on its classes loaded anew. */
    static void restart() {
        assertTrue(ended());
        // a call the ended run left under way answers first, so that the server has it before the next run's
        assertTrue(phone.waitFor(() -> (Integer) get("Network", "status") >= 0, 10000));
        seen.clear();
        phone.restart();
    }

    /** True once the game has ended: the host shows its launcher again. */
    static boolean ended() {
        return phone.waitFor(phone::destroyed, 5000);
    }

    /** A static field of the run's class, then a field of each value in turn: get("GameCanvas", "menu", "page"). */
    static Object get(String type, String... fields) {
        Object value = phone.type(type);
        for (String name : fields) value = phone.get(value, name);
        return value;
    }
}
