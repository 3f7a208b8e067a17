package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's own backend (accounts, servers, configs, streaming apps, versions), which
 * can't be had here. It listens on 127.0.0.1, keeps users for its run and reads its servers, apps
 * and first users from stubs/backend/data.json. Run: {@code Backend [port] [data file]}.
 */
public final class Backend {

    private static final long DAY = 86_400L;
    private static final long TRIAL_DAYS = 7;
    private static final long INVITE_DAYS = 7;

    private final JsonObject data;
    private final Map<String, JsonObject> usersByEmail = new LinkedHashMap<>();
    private final Map<String, String> emailByToken = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private int nextUserId = 1;

    public Backend(Path dataFile, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement user : data.getAsJsonArray("users")) {
            JsonObject seed = user.getAsJsonObject();
            addUser(seed.get("email").getAsString(), seed.get("password").getAsString(),
                    seed.get("subscription_expire").getAsLong());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/backend/data.json");
        Backend backend = new Backend(dataFile, port);
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                ? parseForm(body) : new HashMap<>();
        JsonObject user = emailOfToken(exchange.getRequestHeaders().getFirst("Authorization"));

        switch (path) {
            case "/":
                send(exchange, 200, new JsonObject());
                return;
            case "/exists": {
                JsonObject exists = new JsonObject();
                exists.addProperty("exists", usersByEmail.containsKey(lower(query.get("email"))));
                send(exchange, 200, ok(exists));
                return;
            }
            case "/register-user":
                register(exchange, form);
                return;
            case "/login":
                login(exchange, form);
                return;
            case "/reset-password": {
                if (!usersByEmail.containsKey(lower(form.get("email")))) {
                    send(exchange, 404, error("User not found"));
                } else {
                    sendText(exchange, 200, "Password reset link sent to " + form.get("email"));
                }
                return;
            }
            case "/activate-ref-code":
                activateRefCode(exchange, form);
                return;
            case "/versions": {
                int num = Integer.parseInt(exchange.getRequestHeaders().getFirst("num"));
                int latest = data.get("latestVersion").getAsInt();
                JsonObject versions = new JsonObject();
                versions.addProperty("error", false);
                versions.addProperty("message", num < latest ? "update" : "latest");
                send(exchange, 200, versions);
                return;
            }
            case "/api/v1/apps/": {
                JsonObject apps = new JsonObject();
                apps.addProperty("status", "ok");
                apps.add("result", data.getAsJsonArray("apps"));
                send(exchange, 200, apps);
                return;
            }
            case "/config": {
                JsonObject server = serverOfCountry(query.get("code"));
                if (server == null) {
                    send(exchange, 404, error("No server in " + query.get("code")));
                } else {
                    send(exchange, 200, ok(openVpnDetails(server)));
                }
                return;
            }
            default:
                break;
        }
        if (user == null) {
            send(exchange, 401, error("Not authorized"));
            return;
        }
        switch (path) {
            case "/validate-user":
                send(exchange, 200, ok(publicUser(user)));
                return;
            case "/updatePayment":
                updatePayment(exchange, user, form);
                return;
            case "/servers": {
                JsonObject servers = new JsonObject();
                servers.addProperty("error", false);
                servers.addProperty("config", data.get("openVpnTemplate").getAsString());
                JsonArray list = new JsonArray();
                for (JsonElement server : data.getAsJsonArray("servers")) {
                    JsonObject item = server.getAsJsonObject().deepCopy();
                    item.remove("wgPublicKey");
                    list.add(item);
                }
                servers.add("list", list);
                send(exchange, 200, servers);
                return;
            }
            case "/best-server": {
                JsonObject server = serverOfCountry(query.get("code"));
                if (server == null) {
                    server = data.getAsJsonArray("servers").get(0).getAsJsonObject();
                }
                send(exchange, 200, ok(openVpnDetails(server)));
                return;
            }
            case "/wireguard":
                wireguard(exchange, user, JsonParser.parseString(body).getAsJsonObject());
                return;
            default:
                send(exchange, 404, error("No such endpoint " + path));
        }
    }

    private void register(HttpExchange exchange, Map<String, String> form) throws IOException {
        String email = lower(form.get("email"));
        String password = form.get("password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            send(exchange, 400, error("Invalid email"));
            return;
        }
        if (password == null || password.length() < 8) {
            send(exchange, 400, error("Password too short"));
            return;
        }
        if (usersByEmail.containsKey(email)) {
            send(exchange, 409, error("Email already registered"));
            return;
        }
        long now = now();
        long expire = Math.min(Long.parseLong(form.getOrDefault("subExpire", "0")), now + TRIAL_DAYS * DAY);
        String purchaseData = form.get("purchaseData");
        if (purchaseData != null && verifiedPurchase(purchaseData)) {
            expire = Math.max(expire, Long.parseLong(form.getOrDefault("subExpire", "0")));
        }
        JsonObject user = addUser(email, password, expire);
        send(exchange, 200, ok(publicUser(signIn(user))));
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject user = usersByEmail.get(lower(form.get("email")));
        if (user == null) {
            send(exchange, 404, error("User not found"));
        } else if (!user.get("password").getAsString().equals(form.get("password"))) {
            send(exchange, 401, error("Wrong password"));
        } else {
            send(exchange, 200, ok(publicUser(signIn(user))));
        }
    }

    private void activateRefCode(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject user = null;
        for (JsonObject candidate : usersByEmail.values()) {
            if (String.valueOf(candidate.get("id").getAsInt()).equals(form.get("userId"))) {
                user = candidate;
            }
        }
        String code = lower(form.get("code"));
        JsonObject inviter = null;
        for (JsonObject candidate : usersByEmail.values()) {
            if (candidate.get("ref_code").getAsString().equals(code)) {
                inviter = candidate;
            }
        }
        if (user == null) {
            send(exchange, 200, error("User not found"));
        } else if (inviter == null || inviter == user) {
            send(exchange, 200, error("Invalid invite code"));
        } else if (user.get("invited").getAsBoolean()) {
            send(exchange, 200, error("An invite code is already activated"));
        } else {
            user.addProperty("invited", true);
            extend(user, Math.max(now(), user.get("subscription_expire").getAsLong()) + INVITE_DAYS * DAY);
            send(exchange, 200, ok(publicUser(user)));
        }
    }

    /**
     * Stores a payment only for a purchase the store completed: a transaction in the purchased
     * state, or customer data with a subscription.
     */
    private void updatePayment(HttpExchange exchange, JsonObject user, Map<String, String> form) throws IOException {
        String purchaseData = form.get("purchaseData");
        if (purchaseData == null || !verifiedPurchase(purchaseData)) {
            send(exchange, 402, error("Purchase not verified"));
            return;
        }
        long expire;
        if (form.containsKey("subExpire")) {
            expire = Long.parseLong(form.get("subExpire"));
        } else {
            long paid = Long.parseLong(form.get("paymentDate"));
            if (paid > 100_000_000_000L) {
                paid /= 1000;
            }
            expire = paid + periodDays(form.get("sku")) * DAY;
        }
        extend(user, Math.max(expire, user.get("subscription_expire").getAsLong()));
        send(exchange, 200, ok(publicUser(user)));
    }

    private void wireguard(HttpExchange exchange, JsonObject user, JsonObject request) throws IOException {
        JsonObject server = null;
        for (JsonElement candidate : data.getAsJsonArray("servers")) {
            if (candidate.getAsJsonObject().get("id").getAsLong() == request.get("serverId").getAsLong()) {
                server = candidate.getAsJsonObject();
            }
        }
        if (server == null) {
            send(exchange, 404, error("No such server"));
            return;
        }
        int userId = user.get("id").getAsInt();
        byte[] privateKey = new byte[32];
        random.nextBytes(privateKey);
        String config = "[Interface]\n"
                + "PrivateKey = " + Base64.getEncoder().encodeToString(privateKey) + "\n"
                + "Address = 10.66." + (userId / 256) + "." + (userId % 256) + "/32\n"
                + "DNS = 1.1.1.1\n"
                + "MTU = 1420\n\n"
                + "[Peer]\n"
                + "PublicKey = " + server.get("wgPublicKey").getAsString() + "\n"
                + "AllowedIPs = 0.0.0.0/0\n"
                + "Endpoint = " + server.get("ip").getAsString() + ":51820\n";
        JsonObject wg = new JsonObject();
        wg.addProperty("id", random.nextInt(1_000_000));
        wg.addProperty("userId", userId);
        wg.addProperty("serverId", server.get("id").getAsLong());
        wg.addProperty("deviceId", request.has("deviceId") ? request.get("deviceId").getAsString() : "");
        wg.addProperty("wgConfig", config);
        send(exchange, 200, ok(wg));
    }

    private static boolean verifiedPurchase(String purchaseData) {
        try {
            JsonObject purchase = JsonParser.parseString(purchaseData).getAsJsonObject();
            JsonElement state = purchase.get("purchaseState");
            if (state != null && ("PURCHASED".equals(state.getAsString()) || "0".equals(state.getAsString()))) {
                return true;
            }
            JsonElement subscriptions = purchase.get("subscriptions");
            return subscriptions != null && subscriptions.isJsonObject() && subscriptions.getAsJsonObject().size() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** "day_1_limited" is 1 day, "days_7_limited" 7, "12months_..." 360. */
    private static long periodDays(String sku) {
        Matcher matcher = Pattern.compile("(\\d+)_?(day|month)|(day|month)s?_(\\d+)").matcher(sku == null ? "" : sku);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Unknown product " + sku);
        }
        long count = Long.parseLong(matcher.group(1) != null ? matcher.group(1) : matcher.group(4));
        String unit = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
        return unit.equals("month") ? count * 30 : count;
    }

    private JsonObject serverOfCountry(String code) {
        for (JsonElement candidate : data.getAsJsonArray("servers")) {
            if (candidate.getAsJsonObject().get("geo").getAsString().equalsIgnoreCase(String.valueOf(code))) {
                return candidate.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject openVpnDetails(JsonObject server) {
        JsonObject details = new JsonObject();
        String ip = server.get("ip").getAsString();
        details.addProperty("OpenVPN_ConfigData", data.get("openVpnTemplate").getAsString().replace("@SERVER_IP@", ip));
        details.addProperty("CountryShort", server.get("geo").getAsString());
        details.addProperty("IP", ip);
        details.addProperty("CountryLong", server.get("title").getAsString());
        return details;
    }

    private JsonObject addUser(String email, String password, long expire) {
        JsonObject user = new JsonObject();
        user.addProperty("id", nextUserId++);
        user.addProperty("email", lower(email));
        user.addProperty("password", password);
        user.addProperty("ref_code", randomCode());
        user.addProperty("invited", false);
        user.addProperty("enabled", true);
        user.addProperty("token", "");
        extend(user, expire);
        usersByEmail.put(lower(email), user);
        return user;
    }

    private static void extend(JsonObject user, long expire) {
        user.addProperty("subscription_expire", expire);
        user.addProperty("expired", expire < System.currentTimeMillis() / 1000);
    }

    private JsonObject signIn(JsonObject user) {
        String token = randomCode() + randomCode() + randomCode();
        emailByToken.put(token, user.get("email").getAsString());
        user.addProperty("token", token);
        return user;
    }

    private JsonObject emailOfToken(String token) {
        String email = token == null ? null : emailByToken.get(token);
        return email == null ? null : usersByEmail.get(email);
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("invited");
        return copy;
    }

    private String randomCode() {
        String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return code.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String lower(String value) {
        return value == null ? null : value.trim().toLowerCase();
    }

    private static JsonObject ok(JsonElement payload) {
        JsonObject response = new JsonObject();
        response.addProperty("error", false);
        response.addProperty("message", "");
        response.add("data", payload);
        return response;
    }

    private static JsonObject error(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("error", true);
        response.addProperty("message", message);
        return response;
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        write(exchange, code, "application/json", new Gson().toJson(body));
    }

    private static void sendText(HttpExchange exchange, int code, String body) throws IOException {
        write(exchange, code, "text/plain", body);
    }

    private static void write(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
