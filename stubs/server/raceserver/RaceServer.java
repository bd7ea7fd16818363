/*
 * Stand-in for the race server (stubs/server): the real one cannot be had here. A small working
 * replacement written from the app's parsers, serving HTTPS on 127.0.0.1:443 for every host name the
 * app calls (the test JVM's hosts file points them here). Users, keys and race lists are held in
 * memory; the catalogue, accounts and race content come from the files under stubs/server/data/.
 */
package raceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RaceServer {

    static final Path DATA = Paths.get(System.getProperty("race.server.data", "stubs/server/data"));

    private static RaceServer instance;

    /** One catalogue row of races.tsv. */
    static class Race {
        String id, parent, date, priceType, title, baseUrl, endpoint, viewer, proUrl;
        final List<Race> children = new ArrayList<>();
    }

    static class User {
        String email, password, key;
        final List<String> races = new ArrayList<>();
    }

    final Map<String, Race> catalogue = new LinkedHashMap<>();
    final Map<String, User> usersByKey = new HashMap<>();
    final Map<String, User> usersByEmail = new HashMap<>();
    private final RaceContent content = new RaceContent();
    private HttpsServer server;
    private volatile boolean upgradeAvailable;

    /** Starts the one server of this JVM, or returns it when it already runs. */
    public static synchronized RaceServer start() throws Exception {
        if (instance == null) {
            instance = new RaceServer();
            instance.load();
        }
        if (instance.server == null) {
            instance.listen();
            instance.server.start();
        }
        return instance;
    }

    /** Stops answering, as an unreachable server would; start() brings it back. */
    public static synchronized void stop() {
        if (instance != null && instance.server != null) {
            instance.server.stop(0);
            instance.server = null;
        }
    }

    /** What MyRaces answers in its upgrade attribute. */
    public void setUpgradeAvailable(boolean upgrade) {
        upgradeAvailable = upgrade;
    }

    /** Makes a user whose list holds the given races, as an earlier session would have; gives its key. */
    public synchronized String newUser(String... raceIds) {
        User user = new User();
        user.key = UUID.randomUUID().toString();
        user.email = user.key + "@racetracker.example";
        user.password = "";
        for (String id : raceIds) {
            user.races.add(id);
        }
        usersByKey.put(user.key, user);
        usersByEmail.put(user.email, user);
        return user.key;
    }

    public synchronized boolean userHasRace(String key, String raceId) {
        User user = usersByKey.get(key);
        return user != null && user.races.contains(raceId);
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("test.tls.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    private void load() throws IOException {
        for (String[] row : table("races.tsv")) {
            Race race = new Race();
            race.id = row[0];
            race.parent = field(row[1]);
            race.date = row[2];
            race.priceType = row[3];
            race.title = row[4];
            race.baseUrl = field(row[5]);
            race.endpoint = field(row[6]);
            race.viewer = field(row[7]);
            race.proUrl = field(row[8]);
            catalogue.put(race.id, race);
            if (race.parent != null) {
                catalogue.get(race.parent).children.add(race);
            }
        }
        for (String[] row : table("accounts.tsv")) {
            User user = new User();
            user.email = row[0];
            user.password = row[1];
            user.key = row[2];
            for (String id : row[3].split(",")) {
                user.races.add(id);
            }
            usersByKey.put(user.key, user);
            usersByEmail.put(user.email, user);
        }
    }

    /** The rows of a tab-separated data file, comment lines left out. */
    static List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static String field(String value) {
        return value.equals("-") ? null : value;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body;
            String type = "application/xml; charset=ISO-8859-1";
            synchronized (this) {
                if (path.startsWith("/App/")) {
                    body = app(path.substring(5), query);
                } else if (path.startsWith("/JSON/") || path.startsWith("/BIN/")) {
                    body = content.answer(path);
                    type = path.startsWith("/JSON/") ? "application/json" : "application/octet-stream";
                } else {
                    // logos, pictures and map tiles: a small plain image of a colour the path picks
                    body = png(path);
                    type = "image/png";
                }
            }
            send(exchange, body == null ? 404 : 200, type, body == null ? new byte[0] : body);
        } catch (Refused e) {
            send(exchange, 403, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(name, URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private byte[] app(String call, Map<String, String> q) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        User user = usersByKey.get(q.get("user-key"));
        switch (call) {
            case "register": {
                if (usersByEmail.containsKey(q.get("email"))) {
                    xml.append("<registration success=\"0\"/>");
                    break;
                }
                User created = new User();
                created.email = q.get("email");
                created.password = q.get("password");
                created.key = UUID.randomUUID().toString();
                usersByKey.put(created.key, created);
                usersByEmail.put(created.email, created);
                xml.append("<registration success=\"1\" user-key=\"").append(created.key).append("\"/>");
                break;
            }
            case "login": {
                User found = usersByEmail.get(q.get("email"));
                if (found != null && found.password.equals(q.get("password"))) {
                    xml.append("<login success=\"1\" user-key=\"").append(found.key).append("\"/>");
                } else {
                    xml.append("<login success=\"0\"/>");
                }
                break;
            }
            case "MyRaces":
                xml.append("<r upgrade=\"").append(upgradeAvailable).append("\">");
                if (user != null) {
                    for (String id : user.races) {
                        myRace(xml, catalogue.get(id));
                    }
                }
                xml.append("</r>");
                break;
            case "Races":
                xml.append("<races>");
                for (Race race : catalogue.values()) {
                    if (race.parent == null) {
                        xml.append("<race race-id=\"").append(race.id)
                                .append("\" android-productid=\"").append(productId(race))
                                .append("\" date=\"").append(race.date)
                                .append("\" price-type=\"").append(race.priceType)
                                .append("\" purchased=\"").append(user != null && user.races.contains(race.id)).append("\">");
                        element(xml, "title", race.title);
                        element(xml, "url-logo", logo(race));
                        xml.append("</race>");
                    }
                }
                xml.append("</races>");
                break;
            case "purchase": {
                String productId = q.get("product-id");
                Race race = productId != null && productId.startsWith("FRE") ? catalogue.get(productId.substring(3)) : null;
                if (user == null || race == null || !race.priceType.equals("free")) {
                    // no billing here: a paid race is never paid for
                    throw new Refused("purchase refused");
                }
                if (!user.races.contains(race.id)) {
                    user.races.add(race.id);
                }
                xml.append("<purchase success=\"1\"/>");
                break;
            }
            case "remove":
                if (user == null) {
                    throw new Refused("unknown user");
                }
                user.races.remove(q.get("id"));
                xml.append("<remove success=\"1\"/>");
                break;
            default:
                return null;
        }
        return xml.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String productId(Race race) {
        return race.priceType.equals("free") ? "FRE" + race.id : "race." + race.id;
    }

    private static String logo(Race race) {
        return "https://app.racetracker.example/logos/" + race.id + ".png";
    }

    private static void myRace(StringBuilder xml, Race race) {
        xml.append("<race race-id=\"").append(race.id).append("\" date=\"").append(race.date).append("\">");
        element(xml, "title", race.title);
        element(xml, "url-logo", logo(race));
        element(xml, "base-url", race.baseUrl);
        element(xml, "endpoint", race.endpoint);
        element(xml, "pro", race.viewer);
        element(xml, "pro-url", race.proUrl);
        if (!race.children.isEmpty()) {
            xml.append("<children>");
            for (Race child : race.children) {
                myRace(xml, child);
            }
            xml.append("</children>");
        }
        xml.append("</race>");
    }

    private static void element(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append('<').append(name).append('>')
                    .append(value.replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</").append(name).append('>');
        }
    }

    /** A 64x64 image in one colour taken from the path, so each logo, picture and tile differs. */
    static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
