package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the VelnoTra host API (the one HTTP API the app and the capture library talk to).
 * A small JDK HTTP server on loopback with its state in memory: it issues session tokens on
 * {@code createtoken} and checks them (HTTP 401 for an unknown or expired token), and answers
 * {@code action} requests from that state. Runs point the code at it through the system property
 * {@value #HOST_URL_PROPERTY}.
 */
public final class HostStandIn implements AutoCloseable {
    /** The system property that the app and the library read as the host API base URL. */
    public static final String HOST_URL_PROPERTY = "velnotra.host.url";
    /** The success resultCode of the contract (README). */
    public static final String OK = "0";

    private final HttpServer server;
    /** token → terminal id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Every request body that {@code action} accepted, in order. */
    public final List<JSONObject> actions = Collections.synchronizedList(new ArrayList<>());
    /**
     * The receipt uploads among them (ReceiptRequest bodies as the library's Gson writes them, so
     * errorReason is {"values":[{"nameValuePairs":{"id":..,"reason":..}}]}).
     */
    public final List<JSONObject> receipts = Collections.synchronizedList(new ArrayList<>());

    private HostStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free loopback port and points {@value #HOST_URL_PROPERTY} at it. */
    public static HostStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HostStandIn host = new HostStandIn(server);
        server.createContext("/", host::handle);
        server.start();
        System.setProperty(HOST_URL_PROPERTY, host.baseUrl());
        return host;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Makes every token issued so far unknown, as the host does when they expire. */
    public void expireTokens() {
        tokens.clear();
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty(HOST_URL_PROPERTY);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
            JSONObject body = new JSONObject(readBody(exchange.getRequestBody()));
            if ("createtoken".equals(path)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, body.optString("terminalID"));
                reply(exchange, 200, new JSONObject().put("token", token));
                return;
            }
            String terminalId = tokens.get(bearer(exchange));
            if (terminalId == null) {
                reply(exchange, 401, new JSONObject().put("message", "Unauthorized"));
                return;
            }
            if ("action".equals(path)) {
                actions.add(body);
                if (body.has("isOCRed")) receipts.add(body);
                reply(exchange, 200, action(body));
                return;
            }
            reply(exchange, 404, new JSONObject().put("message", "Not found: " + path));
        } catch (Exception e) {
            byte[] bytes = ("{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }
    }

    private JSONObject action(JSONObject body) throws Exception {
        return new JSONObject().put("resultCode", OK);
    }

    private static String bearer(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("authorization");
        return value == null ? "" : value.replaceFirst("^Bearer\\s+", "").trim();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        String text = out.toString(StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? "{}" : text;
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
