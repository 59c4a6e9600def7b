package listenerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the proximity listener API and its thumbnail CDN, servers that can't be had here.
 * POST /api/register takes a listener under the Basic credentials it was started with and records
 * its device id; GET /api/trigger answers a registered x-device-id with the triggers of
 * DATA_DIR/triggers.json and the beaconRegions (the beacon triggers' UUIDs); GET /cdn/PATH serves
 * DATA_DIR/PATH.
 *
 * Run: java stubs/server/listenerapi/ListenerApiServer.java PORT DATA_DIR APP_CODE:APP_KEY
 */
public class ListenerApiServer {

    private static final Pattern DEVICE_ID = Pattern.compile("\"device\"\\s*:\\s*\\{[^}]*\"id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern BEACON_UUID = Pattern.compile("\"identifier\"\\s*:\\s*\"([0-9a-fA-F-]{36}):");

    private final HttpServer server;
    private final Path data;
    private final String authorization;
    private final Set<String> devices = ConcurrentHashMap.newKeySet();

    public ListenerApiServer(int port, Path data, String credentials) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/register", this::register);
        server.createContext("/api/trigger", this::triggers);
        server.createContext("/cdn/", this::cdn);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new ListenerApiServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
        System.out.println("listener API at http://localhost:" + args[0] + "/api/, CDN at http://localhost:" + args[0] + "/cdn/");
    }

    private void register(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !authorized(exchange)) {
            reply(exchange, 401, "{\"error\": \"unauthorized\"}");
            return;
        }
        Matcher device = DEVICE_ID.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!device.find()) {
            reply(exchange, 400, "{\"error\": \"no device id\"}");
            return;
        }
        devices.add(device.group(1));
        reply(exchange, 200, "{\"success\": true}");
    }

    private void triggers(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            reply(exchange, 401, "{\"error\": \"unauthorized\"}");
            return;
        }
        if (!devices.contains(String.valueOf(exchange.getRequestHeaders().getFirst("x-device-id")))) {
            reply(exchange, 404, "{\"error\": \"unknown device\"}");
            return;
        }
        String triggers = new String(Files.readAllBytes(data.resolve("triggers.json")), StandardCharsets.UTF_8).trim();
        Set<String> regions = new LinkedHashSet<>();
        Matcher uuid = BEACON_UUID.matcher(triggers);
        while (uuid.find()) regions.add("\"" + uuid.group(1) + "\"");
        reply(exchange, 200, "{\"triggers\": " + triggers + ", \"beaconRegions\": [" + String.join(", ", regions) + "]}");
    }

    private void cdn(HttpExchange exchange) throws IOException {
        Path file = data.resolve(exchange.getRequestURI().getPath().substring("/cdn/".length())).normalize();
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "not found");
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private boolean authorized(HttpExchange exchange) {
        return authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
