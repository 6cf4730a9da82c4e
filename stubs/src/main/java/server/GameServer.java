/*
 * Stand-in for the game's server, not the real one: a small HTTP server on 127.0.0.1
 * that registers phone numbers and opens game sessions, answering what the game's Network class
 * asks. It keeps its numbers in memory only.
 *
 *   /login     the values of the game and the phone's number, if it has one: tells whether the
 *              number is registered and whether it is known (a well-formed number was sent, or
 *              this client registered one before)
 *   /connect   opens a session for a registered number (601 for an unknown number)
 *   /register  registers the number sent (602 for a malformed one, 604 when there is none)
 *   /ping      0 while the session stands, 651 once it has been ended
 *   /admin     end=all or end=<number> ends sessions, drop=<number> forgets a registration,
 *              open=0 or open=1 closes the game for maintenance (503) or opens it again
 *
 * Answers are "name=value" lines, "msg" lines first and "status" last. Each step waits the
 * server's latency (start argument, in ms), as a phone network would, so that the phone shows
 * the messages while it waits. Start: java server.GameServer [port [latency]] (8803, 800).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class GameServer {
    private final HttpServer http;
    private final long latency;
    private final Set<String> registered = new HashSet<>();
    private final Map<String, String> clientNumbers = new HashMap<>();
    private final Set<String> played = new HashSet<>();
    private final Map<String, String> sessions = new HashMap<>();
    private volatile boolean open = true;
    private int nextSession = 1;

    private GameServer(int port, long latency) throws IOException {
        this.latency = latency;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static GameServer start(int port, long latency) throws IOException {
        return new GameServer(port, latency);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8803, args.length > 1 ? Long.parseLong(args[1]) : 800);
    }

    /** Ends the sessions of one number, or all with "all". */
    public synchronized void end(String number) {
        sessions.values().removeIf(n -> number.equals("all") || n.equals(number));
    }

    /** Forgets a registered number. */
    public synchronized void drop(String number) {
        registered.remove(number);
        clientNumbers.values().removeIf(n -> n.equals(number));
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    static boolean wellFormed(String number) {
        return number.matches("[0-9]{10,12}");
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            Answer a = new Answer(out);
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/login": login(q, a); break;
                case "/connect": connect(q, a); break;
                case "/register": register(q, a); break;
                case "/ping": a.status(ping(q.getOrDefault("session", "")) ? 0 : 651); break;
                case "/admin": admin(q, a); break;
                default: a.status(501);
            }
        }
    }

    // The game's values: a wrong protocol, game or client gets its own code.
    private boolean checked(Map<String, String> q, Answer a) throws IOException {
        if (!"2".equals(q.get("v"))) {
            a.status(622);
        } else if (q.getOrDefault("game", "").isEmpty()) {
            a.status(620);
        } else if (q.getOrDefault("client", "").isEmpty()) {
            a.status(621);
        } else if (!open) {
            a.error("The game server is closed for maintenance. Please try again later.").status(503);
        } else {
            return true;
        }
        return false;
    }

    private void login(Map<String, String> q, Answer a) throws IOException {
        a.msg("Checking this phone...");
        if (!checked(q, a)) {
            return;
        }
        String number = q.getOrDefault("number", "");
        synchronized (this) {
            if (!wellFormed(number)) {
                number = clientNumbers.getOrDefault(q.get("client"), "");
            }
        }
        boolean known = wellFormed(number);
        boolean isRegistered;
        synchronized (this) {
            isRegistered = registered.contains(number);
        }
        a.msg(known ? "Number " + number + (isRegistered ? " is registered." : " is not registered yet.") : "Number not known.");
        a.line("registered", isRegistered ? "1" : "0").line("known", known ? "1" : "0");
        if (known) {
            a.line("number", number);
        }
        a.status(0);
    }

    private void connect(Map<String, String> q, Answer a) throws IOException {
        a.msg("Opening a game session...");
        if (!checked(q, a)) {
            return;
        }
        String number = q.getOrDefault("number", "");
        boolean first;
        String id;
        synchronized (this) {
            if (!registered.contains(number)) {
                a.status(601);
                return;
            }
            first = played.add(number);
            id = String.valueOf(nextSession++);
            sessions.put(id, number);
        }
        a.msg(first ? "Welcome, new player!" : "Welcome back!");
        a.line("first", first ? "1" : "0").line("session", id).status(0);
    }

    private void register(Map<String, String> q, Answer a) throws IOException {
        a.msg("Registering this phone...");
        if (!checked(q, a)) {
            return;
        }
        String number = q.getOrDefault("number", "");
        if (number.isEmpty()) {
            a.status(604);
            return;
        }
        if (!wellFormed(number)) {
            a.error("\"" + number + "\" is not a phone number of 10 to 12 digits.").status(602);
            return;
        }
        String id;
        synchronized (this) {
            registered.add(number);
            clientNumbers.put(q.get("client"), number);
            played.add(number);
            id = String.valueOf(nextSession++);
            sessions.put(id, number);
        }
        a.msg("Number " + number + " registered.");
        a.line("first", "1").line("session", id).status(0);
    }

    private synchronized boolean ping(String session) {
        return sessions.containsKey(session);
    }

    private void admin(Map<String, String> q, Answer a) throws IOException {
        if (q.containsKey("end")) {
            end(q.get("end"));
        }
        if (q.containsKey("drop")) {
            drop(q.get("drop"));
        }
        if (q.containsKey("open")) {
            setOpen(q.get("open").equals("1"));
        }
        synchronized (this) {
            a.line("registered", String.join(",", registered)).line("sessions", String.valueOf(sessions.size()))
                    .line("open", open ? "1" : "0").status(0);
        }
    }

    /** Writes the answer's lines as they come; messages and the status wait the latency first. */
    private final class Answer {
        private final OutputStream out;

        Answer(OutputStream out) {
            this.out = out;
        }

        Answer line(String name, String value) throws IOException {
            out.write((name + "=" + value + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return this;
        }

        Answer msg(String text) throws IOException {
            pause();
            return line("msg", text);
        }

        Answer error(String text) throws IOException {
            return line("error", text);
        }

        void status(int code) throws IOException {
            pause();
            line("status", String.valueOf(code));
        }

        private void pause() {
            try {
                Thread.sleep(latency);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
