package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the city guide's data server, not the real service. It answers the five
 * POSTs that the guide's ResourceManager sends (paths as suite.jad names them) from its own data file
 * server/guide.txt: a city's data (/city), a category with its places (/category), one place
 * (/place), all three in the DataInputStream layout that CityData, Category and Place read, and two
 * plain PNG maps of the asked size (/citymap, /placemap) with a MapMetrics header
 * "top,left,bottom,right" in latitude and longitude. Unknown ids get 404.
 */
public final class GuideServer {

    /** One place of the data file; text holds {hours, description} per language. */
    static final class Place {
        int city, category, id;
        double lat, lon;
        String name, code, hours, description, web, phone;
        boolean map;
        final Map<String, String[]> text = new HashMap<>();
    }

    private static final List<Place> PLACES = new ArrayList<>();
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start(8802);
    }

    /** Serves on 127.0.0.1 at the port. */
    public static synchronized void start(int port) throws IOException {
        if (PLACES.isEmpty()) {
            load();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GuideServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void load() throws IOException {
        InputStream in = GuideServer.class.getResourceAsStream("/server/guide.txt");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Map<Integer, Place> byId = new HashMap<>();
        for (String line; (line = reader.readLine()) != null; ) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("place")) {
                Place p = new Place();
                p.city = Integer.parseInt(f[1]);
                p.category = Integer.parseInt(f[2]);
                p.id = Integer.parseInt(f[3]);
                p.lat = Double.parseDouble(f[4]);
                p.lon = Double.parseDouble(f[5]);
                p.name = f[6];
                p.code = f[7];
                p.hours = f[8];
                p.description = f[9];
                p.web = f[10];
                p.phone = f[11];
                p.map = f[12].equals("1");
                PLACES.add(p);
                byId.put(p.id, p);
            } else if (f[0].equals("text")) {
                byId.get(Integer.parseInt(f[1])).text.put(f[2], new String[] {f[3], f[4]});
            }
        }
        reader.close();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        for (int b; (b = in.read()) != -1; ) {
            body.write(b);
        }
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String lang = q.getOrDefault("lc", "en");
        byte[] reply = null;
        String metrics = null;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/city": {
                    int city = Integer.parseInt(q.get("id"));
                    Map<Integer, List<Place>> categories = categories(city);
                    if (!categories.isEmpty()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bytes);
                        out.writeInt(city);
                        out.writeInt(categories.size());
                        for (Map.Entry<Integer, List<Place>> e : categories.entrySet()) {
                            writeCategory(out, e.getKey(), e.getValue(), false, lang);
                        }
                        reply = bytes.toByteArray();
                    }
                    break;
                }
                case "/category": {
                    int category = Integer.parseInt(q.get("idCat"));
                    List<Place> places = categories(Integer.parseInt(q.get("idCity"))).get(category);
                    if (places != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        writeCategory(new DataOutputStream(bytes), category, places, "TRUE".equals(q.get("bFull")), lang);
                        reply = bytes.toByteArray();
                    }
                    break;
                }
                case "/place": {
                    Place p = find(Integer.parseInt(q.get("id")));
                    if (p != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        writePlace(new DataOutputStream(bytes), p, true, lang);
                        reply = bytes.toByteArray();
                    }
                    break;
                }
                case "/citymap": {
                    List<Place> places = categories(Integer.parseInt(q.get("idcity"))).get(Integer.parseInt(q.get("idcat")));
                    if (places != null) {
                        double top = -90, left = 180, bottom = 90, right = -180;
                        for (Place p : places) {
                            top = Math.max(top, p.lat);
                            bottom = Math.min(bottom, p.lat);
                            left = Math.min(left, p.lon);
                            right = Math.max(right, p.lon);
                        }
                        double margin = Math.max(Math.max(top - bottom, right - left) * 0.3, 0.005);
                        metrics = (top + margin) + "," + (left - margin) + "," + (bottom - margin) + "," + (right + margin);
                        reply = png(q, false);
                    }
                    break;
                }
                case "/placemap": {
                    Place p = find(Integer.parseInt(q.get("id")));
                    if (p != null) {
                        // Half the height of the map in degrees; a larger zoom shows less around the place.
                        double half = 0.05 / Math.max(Double.parseDouble(q.get("zoom")), 1);
                        metrics = (p.lat + half) + "," + (p.lon - half) + "," + (p.lat - half) + "," + (p.lon + half);
                        reply = png(q, true);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (RuntimeException e) {
            reply = null;
        }
        if (metrics != null) {
            exchange.getResponseHeaders().set("MapMetrics", metrics);
        }
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        }
        exchange.close();
    }

    /** The city's places by category id, in id order. */
    private static Map<Integer, List<Place>> categories(int city) {
        Map<Integer, List<Place>> result = new TreeMap<>();
        for (Place p : PLACES) {
            if (p.city == city) {
                result.computeIfAbsent(p.category, k -> new ArrayList<>()).add(p);
            }
        }
        return result;
    }

    private static Place find(int id) {
        for (Place p : PLACES) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    private static void writeCategory(DataOutputStream out, int id, List<Place> places, boolean details, String lang)
            throws IOException {
        out.writeInt(id);
        out.writeInt(places.size());
        for (Place p : places) {
            writePlace(out, p, details, lang);
        }
    }

    /** As Place.readFrom reads it: the details are code, hours, description, an unused string, web, phone, map. */
    private static void writePlace(DataOutputStream out, Place p, boolean details, String lang) throws IOException {
        out.writeInt(p.id);
        out.writeDouble(p.lat);
        out.writeDouble(p.lon);
        out.writeUTF(p.name);
        out.writeBoolean(details);
        if (details) {
            String[] text = p.text.getOrDefault(lang, new String[] {p.hours, p.description});
            out.writeUTF(p.code);
            out.writeUTF(text[0]);
            out.writeUTF(text[1]);
            out.writeUTF("");
            out.writeUTF(p.web);
            out.writeUTF(p.phone);
            out.writeBoolean(p.map);
        }
    }

    /** A plain map of the asked size; the place map marks its place at the centre. */
    private static byte[] png(Map<String, String> q, boolean mark) throws IOException {
        int width = Integer.parseInt(q.get("X"));
        int height = Integer.parseInt(q.get("Y"));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(235, 230, 215));
        g.fillRect(0, 0, width, height);
        if (mark) {
            g.setColor(new Color(181, 87, 11));
            g.fillOval(width / 2 - 4, height / 2 - 4, 9, 9);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
