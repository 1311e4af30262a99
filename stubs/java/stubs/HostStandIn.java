package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the VelnoTra host API (the one HTTP API the app and the capture library talk to).
 * A small JDK HTTP server on loopback with its state in memory: it issues session tokens on
 * {@code createtoken} and checks them (HTTP 401 for an unknown or expired token), registers
 * devices, lists merchant shops, authenticates cashiers, answers {@code action} requests
 * (actionType 1: initialization, with the offered app update) and keeps the settings-sync and
 * diagnostics posts. The update's files are served by plain GET under {@code download/}. Merchants,
 * shops, cashiers and known devices come from stubs/host-data.json ({@link #data}, which tests may
 * change). Runs point the code at it through the system property {@value #HOST_URL_PROPERTY}.
 * The contract is in README.md.
 * <p>The receipts uploaded are the sales that {@code transactions} lists; the loyalty actions of
 * {@code action} change the client accounts of host-data.json.
 */
public final class HostStandIn implements AutoCloseable {
    /** The system property that the app and the library read as the host API base URL. */
    public static final String HOST_URL_PROPERTY = "velnotra.host.url";
    /** The success resultCode of the contract (README). */
    public static final String OK = "0";

    private final HttpServer server;
    /** token → terminal id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** terminal id → the cashierID last logged in there; the host books its sales to that cashier. */
    private final Map<String, String> cashiersOn = new ConcurrentHashMap<>();
    /** Every request body that {@code action} accepted, in order. */
    public final List<JSONObject> actions = Collections.synchronizedList(new ArrayList<>());
    /**
     * The receipt uploads among them (ReceiptRequest bodies as the library's Gson writes them, so
     * errorReason is {"values":[{"nameValuePairs":{"id":..,"reason":..}}]}).
     */
    public final List<JSONObject> receipts = Collections.synchronizedList(new ArrayList<>());
    /** Every {@code device/settings} and {@code device/diagnostics} body, in order. */
    public final List<JSONObject> settingsSyncs = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> diagnostics = Collections.synchronizedList(new ArrayList<>());
    /** stubs/host-data.json: merchants (token, shops, cashiers, mode), devices, update, clients, awardPercent. */
    public final JSONObject data;
    /** file name → content of the files served under download/ (see publishUpdate). */
    public final Map<String, byte[]> downloads = new ConcurrentHashMap<>();
    /** hwid → registered device {hwid, merchant (token), shopId, code (terminal id)}. */
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

    private HostStandIn(HttpServer server, JSONObject data) throws Exception {
        this.server = server;
        this.data = data;
        JSONArray known = data.optJSONArray("devices");
        for (int i = 0; known != null && i < known.length(); i++) {
            devices.put(known.getJSONObject(i).getString("hwid"), known.getJSONObject(i));
        }
    }

    /** Starts on a free loopback port and points {@value #HOST_URL_PROPERTY} at it. */
    public static HostStandIn start() throws IOException {
        return start(0);
    }

    /** Starts on this loopback port (0: a free one), e.g. a closed host's, as a host back from an outage. */
    public static HostStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HostStandIn host;
        try {
            Path file = Paths.get(System.getProperty("basedir", "."), "stubs", "host-data.json");
            host = new HostStandIn(server, new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException("stubs/host-data.json: " + e, e);
        }
        server.createContext("/", host::handle);
        server.start();
        System.setProperty(HOST_URL_PROPERTY, host.baseUrl());
        return host;
    }

    /**
     * Offers a newer build from now on: an APK of the package at this version (versionCode
     * major*10000 + minor*100 + patch as the app numbers them; its manifest compiled by Debian's
     * aapt) and an info.txt with the release notes, served under download/ and listed in
     * {@code update} with their real size and SHA-1.
     */
    public void publishUpdate(String packageName, String version, String releaseNotes) throws Exception {
        String[] parts = version.split("\\.");
        int versionCode = Integer.parseInt(parts[0]) * 10000 + Integer.parseInt(parts[1]) * 100 + Integer.parseInt(parts[2]);
        Path dir = Files.createTempDirectory("update");
        Path manifest = Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                        + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + version + "\"><application/></manifest>");
        Path apk = dir.resolve("update.apk");
        if (new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString()).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("aapt failed (apt-get install aapt android-framework-res)");
        }
        JSONArray files = new JSONArray()
                .put(download("ecru-" + version + ".apk", Files.readAllBytes(apk)))
                .put(download("info.txt", new JSONObject().put("releaseNotes", releaseNotes).toString().getBytes(StandardCharsets.UTF_8)));
        Files.delete(apk);
        Files.delete(manifest);
        Files.delete(dir);
        data.put("update", new JSONObject().put("latestAppVersion", version).put("files", files));
    }

    private JSONObject download(String name, byte[] content) throws Exception {
        downloads.put(name, content);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
            hash.append(String.format("%02x", b));
        }
        return new JSONObject().put("name", name).put("url", baseUrl() + "download/" + name)
                .put("size", content.length).put("hash", hash.toString());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The merchant with this token (case-insensitive), or null. */
    public JSONObject merchant(String token) {
        JSONArray merchants = data.optJSONArray("merchants");
        for (int i = 0; token != null && merchants != null && i < merchants.length(); i++) {
            if (token.equalsIgnoreCase(merchants.optJSONObject(i).optString("token"))) {
                return merchants.optJSONObject(i);
            }
        }
        return null;
    }

    /** The registered device with this terminal id, or null. */
    public JSONObject terminal(String terminalId) {
        for (JSONObject device : devices.values()) {
            if (device.optString("code").equals(terminalId)) {
                return device;
            }
        }
        return null;
    }

    /** Makes every token issued so far unknown, as the host does when they expire. */
    public void expireTokens() {
        tokens.clear();
    }

    /**
     * Stops the server. {@value #HOST_URL_PROPERTY} keeps pointing at its closed loopback port, so
     * a call made after (a host outage) is refused here and never reaches the code's default host.
     */
    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
            if (path.startsWith("download/")) {
                byte[] file = downloads.get(path.substring("download/".length()));
                exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (file != null) out.write(file);
                }
                return;
            }
            JSONObject body = new JSONObject(readBody(exchange.getRequestBody()));
            if ("createtoken".equals(path)) {
                if (body.optString("terminalID").isEmpty()) {
                    reply(exchange, 400, error("terminalID is required", "terminal_required"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, body.optString("terminalID"));
                reply(exchange, 200, new JSONObject().put("token", token));
                return;
            }
            if (path.startsWith("device/") || path.startsWith("merchant/")) {
                if (body.optString("hwid").isEmpty()) {
                    reply(exchange, 400, error("hwid is required", "hwid_required"));
                } else if ("device/register".equals(path)) {
                    register(exchange, body);
                } else if ("merchant/shops".equals(path)) {
                    shops(exchange, body);
                } else if ("device/settings".equals(path) || "device/diagnostics".equals(path)) {
                    ("device/settings".equals(path) ? settingsSyncs : diagnostics).add(body);
                    reply(exchange, 200, new JSONObject().put("resultCode", OK));
                } else {
                    reply(exchange, 404, error("Not found: " + path, "not_found"));
                }
                return;
            }
            String terminalId = tokens.get(bearer(exchange));
            if (terminalId == null) {
                reply(exchange, 401, new JSONObject().put("message", "Unauthorized"));
                return;
            }
            if ("action".equals(path)) {
                actions.add(body);
                if (body.has("isOCRed")) receipts.add(body.putOpt("cashierID", body.optString("cashierID", cashiersOn.get(terminalId))));
                reply(exchange, 200, action(body));
                return;
            }
            if ("transactions".equals(path)) {
                reply(exchange, 200, transactions(body));
                return;
            }
            if ("cashier/auth".equals(path)) {
                reply(exchange, 200, cashierAuth(body));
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
        switch (body.optString("actionType")) {
            case "1":
                return initialization(body);
            case "3": case "30": case "34": case "36": case "38": case "8": case "5": case "7":
                return loyalty(body);
            default:
                return new JSONObject().put("resultCode", OK);
        }
    }

    /** A device known to the host registers without a token; a new one needs its merchant's. */
    private void register(HttpExchange exchange, JSONObject body) throws Exception {
        String hwid = body.getString("hwid");
        JSONObject device = devices.get(hwid);
        String token = body.optString("token");
        if (token.isEmpty()) {
            if (device == null) {
                reply(exchange, 404, error("Device is not registered", "missing_token"));
                return;
            }
            token = device.getString("merchant");
        }
        JSONObject merchant = merchant(token);
        if (merchant == null) {
            reply(exchange, 403, error("Unknown merchant token", "invalid_token"));
            return;
        }
        String shopId = body.optString("shopId", device == null ? "" : device.optString("shopId"));
        if (!merchant.optBoolean("noProcessingPartner") && shop(merchant, shopId) == null) {
            reply(exchange, 400, error("Choose one of the merchant's shops", "shop_required"));
            return;
        }
        String code = device != null ? device.getString("code") : String.format("T%04d", devices.size() + 1);
        devices.put(hwid, new JSONObject().put("hwid", hwid).put("merchant", merchant.getString("token"))
                .put("shopId", shopId).put("code", code));
        reply(exchange, 200, new JSONObject()
                .put("code", code)
                .put("hwid", hwid)
                .put("id", merchant.optString("id") + "-" + code)
                .put("currency", merchant.optString("currency"))
                .put("email", merchant.optString("email"))
                .put("merchant", merchant.optString("name"))
                .put("merchant_id", merchant.optString("id"))
                .put("short_name", merchant.optString("name"))
                .put("language", "en")
                .putOpt("ecru_settings", merchant.optJSONObject("ecru_settings"))
                .putOpt("app_settings", merchant.optJSONObject("app_settings")));
    }

    private void shops(HttpExchange exchange, JSONObject body) throws Exception {
        JSONObject merchant = merchant(body.optString("token"));
        if (merchant == null) {
            reply(exchange, 403, error("Unknown merchant token", "invalid_token"));
        } else if (merchant.optBoolean("noProcessingPartner")) {
            reply(exchange, 404, error("The merchant has no processing partner", "no_processing_partner"));
        } else {
            reply(exchange, 200, new JSONObject().put("shops", merchant.optJSONArray("shops")));
        }
    }

    /** mode from the merchant ("active" when unset), cashiers when it has any, and the offer. */
    private JSONObject initialization(JSONObject body) throws Exception {
        JSONObject device = terminal(body.optString("terminalID"));
        if (device == null) {
            return new JSONObject().put("resultCode", "77").put("toPrint", "Terminal is not registered");
        }
        JSONObject merchant = merchant(device.getString("merchant"));
        JSONArray cashiers = merchant.optJSONArray("cashiers");
        JSONObject update = data.optJSONObject("update");
        JSONObject answer = new JSONObject().put("resultCode", OK)
                .put("mode", merchant.optString("mode", "active"))
                .put("cashiers", cashiers != null && cashiers.length() > 0);
        if (update != null) {
            answer.put("latestAppVersion", update.optString("latestAppVersion"));
            JSONArray files = update.optJSONArray("files");
            if (files != null && files.length() > 0) {
                answer.put("commands", new JSONArray().put(new JSONObject().put("cmd", "checkFiles").put("files", files)));
            }
        }
        return answer;
    }

    private JSONObject cashierAuth(JSONObject body) throws Exception {
        JSONObject device = terminal(body.optString("terminalID"));
        if (device == null) {
            return new JSONObject().put("resultCode", "77").put("toPrint", "Terminal is not registered");
        }
        JSONArray cashiers = merchant(device.getString("merchant")).optJSONArray("cashiers");
        for (int i = 0; cashiers != null && i < cashiers.length(); i++) {
            JSONObject cashier = cashiers.getJSONObject(i);
            if (cashier.optString("email").equalsIgnoreCase(body.optString("email"))
                    && cashier.optString("password").equals(body.optString("password"))) {
                cashiersOn.put(device.getString("code"), cashier.optString("cashierID"));
                return new JSONObject().put("resultCode", OK)
                        .put("cashierID", cashier.optString("cashierID")).put("expiresIn", "28800");
            }
        }
        return new JSONObject().put("resultCode", "79").put("toPrint", "Incorrect login or password");
    }

    /**
     * The terminal's sales (receipts of actionType 4 and 6) created in [dateFrom, dateTo], only the
     * given cashier's and client's when asked; the return archive leaves out returned ones.
     */
    private JSONObject transactions(JSONObject body) throws Exception {
        if (terminal(body.optString("terminalID")) == null) {
            return new JSONObject().put("resultCode", "77").put("toPrint", "Terminal is not registered");
        }
        java.time.LocalDateTime from = java.time.LocalDateTime.parse(body.getString("dateFrom"));
        java.time.LocalDateTime to = java.time.LocalDateTime.parse(body.getString("dateTo"));
        JSONArray list = new JSONArray();
        synchronized (receipts) {
            for (JSONObject sale : receipts) {
                java.time.LocalDateTime created = java.time.LocalDateTime.parse(sale.getString("created"));
                if (sale.optString("terminalID").equals(body.optString("terminalID"))
                        && sale.optString("actionType").matches("[46]")
                        && !created.isBefore(from) && !created.isAfter(to)
                        && (!body.has("cashierID") || body.optString("cashierID").equals(sale.optString("cashierID")))
                        && (!body.has("clientID") || body.optString("clientID").equals(sale.optString("clientID")))
                        && !(body.optBoolean("returnArchive") && sale.optBoolean("returned"))) {
                    list.put(sale);
                }
            }
        }
        return new JSONObject().put("resultCode", OK).put("transactions", list);
    }

    /**
     * Loyalty actions on the client accounts (balances in minor units): 3 lookup, 30 offer,
     * 34/36 award data.awardPercent of a sale (the sale is then the client's), 38/8 redeem (102
     * when the balance does not cover it), 5/7 return of a sale (its award is taken back).
     */
    private JSONObject loyalty(JSONObject body) throws Exception {
        String type = body.optString("actionType");
        JSONObject sale = null;
        synchronized (receipts) {
            for (JSONObject receipt : receipts) {
                if (receipt.optString("rrn").equals(body.optString("rrn"))
                        && receipt.optString("terminalID").equals(body.optString("terminalID"))) {
                    sale = receipt;
                }
            }
        }
        JSONObject ok = new JSONObject().put("resultCode", OK);
        if (type.equals("5") || type.equals("7")) {
            if (sale == null || sale.optBoolean("returned")) {
                return new JSONObject().put("resultCode", "77").put("toPrint", "The sale cannot be returned");
            }
            JSONObject owner = client(sale.optString("clientID"));
            if (owner != null) {
                owner.put("balance", owner.getLong("balance") - sale.optLong("awarded"));
            }
            sale.put("returned", true);
            return ok;
        }
        JSONObject client = client(body.optString("clientID"));
        if (client == null) {
            return new JSONObject().put("resultCode", "101").put("toPrint", "Unknown client");
        }
        long balance = client.getLong("balance");
        switch (type) {
            case "3":
                return ok.put("balance", String.valueOf(balance))
                        .put("firstName", client.optString("firstName")).put("lastName", client.optString("lastName"));
            case "34": case "36":
                if (sale == null) {
                    return new JSONObject().put("resultCode", "103").put("toPrint", "Unknown sale");
                }
                // The amount the request awards on (a sale less a redeemed discount), else the sale's.
                long award = body.optLong("totalAmount", sale.optLong("totalAmount")) * data.optLong("awardPercent") / 100;
                sale.put("clientID", client.getString("clientID")).put("awarded", award);
                client.put("balance", balance + award);
                return ok;
            case "38": case "8":
                if (balance < body.optLong("totalAmount")) {
                    return new JSONObject().put("resultCode", "102").put("toPrint", "Insufficient funds");
                }
                client.put("balance", balance - body.optLong("totalAmount"));
                return ok;
            default:
                return ok;
        }
    }

    /** The client account with this clientID, or null. */
    public JSONObject client(String clientId) {
        JSONArray clients = data.optJSONArray("clients");
        for (int i = 0; clients != null && i < clients.length(); i++) {
            if (clients.optJSONObject(i).optString("clientID").equals(clientId)) {
                return clients.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject shop(JSONObject merchant, String shopId) {
        JSONArray shops = merchant.optJSONArray("shops");
        for (int i = 0; shops != null && i < shops.length(); i++) {
            if (shops.optJSONObject(i).optString("id").equals(shopId)) {
                return shops.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject error(String message, String errors) throws Exception {
        return new JSONObject().put("message", message).put("errors", errors);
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
