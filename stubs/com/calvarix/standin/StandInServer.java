/*
 * Serves each request through handle, which runs one request at a time because it is synchronized
 * on the single server instance, so the shared maps, the accounts list and nextId are never
 * changed by two requests at once. Query and form-body parameters are merged into one map, with
 * body values replacing query values of the same name, and the path picks the handler. Every REST
 * call first checks api_key, then finds the signed-in account by wf_token and builds its answer on
 * a SUCCESS status object. A Refused thrown anywhere becomes that status's code and message, and
 * json maps the code to the HTTP status (for example 2, 3 and 7 give 401, 5 gives 404), while any
 * other runtime failure gives a 500 carrying the exception text.
 */
package com.calvarix.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend servers, which can't be had: the REST API under /wxengine/rest
 * (members and products, spots, models, alerts, profiles and favourites), the remote config,
 * the install-id post, tides and the tide chart, the web pages and the map tiles. One small
 * JDK HTTP server on 127.0.0.1:8642 (the address of res/values/server.xml) that computes each
 * answer from the data files beside it: accounts.json, products.json, spots.json, config.json,
 * briefings.json, storms.json. Accounts, sessions, favourites, devices, alerts and forecast feedback are kept
 * in memory only.
 *
 * Start it with StandInServer.start() (tests, the launcher) or its main method.
 */
public final class StandInServer {
    public static final int PORT = 8642;

    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final double TIDE_PERIOD_HOURS = 12.4206;
    private static final double SPRING_NEAP_DAYS = 14.765;
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    private static final double[] BEAUFORT_KTS = {1, 4, 7, 11, 17, 22, 28, 34, 41, 48};
    private static final String[] BEAUFORT = {"Calm", "Light air", "Light breeze", "Gentle breeze",
            "Moderate breeze", "Fresh breeze", "Strong breeze", "Near gale", "Gale", "Strong gale", "Storm"};

    private static StandInServer running;

    private final Gson gson = new Gson();
    private final JsonObject products = load("products.json");
    private final JsonObject config = load("config.json");
    private final JsonObject spotData = load("spots.json");
    private final JsonObject briefings = load("briefings.json");
    private final JsonObject storms = load("storms.json");
    private final JsonArray apiKeys;
    private final List<JsonObject> accounts = new ArrayList<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** The devices that have said hello, by their device_uuid. */
    private final Map<String, JsonObject> helloDevices = new HashMap<>();
    private int nextId = 20000;

    /** A request the server refuses: status code and message, as WFHelper.getErrorCodeMessage reads them. */
    private static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private StandInServer() {
        JsonObject data = load("accounts.json");
        apiKeys = data.getAsJsonArray("api_keys");
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            accounts.add(account.getAsJsonObject());
        }
    }

    /** Starts the server on 8642 unless it runs already in this JVM (here or in another class loader). */
    public static void start() {
        start(PORT);
    }

    /**
     * A system property marks the port as served by this JVM, since each Robolectric sandbox loads
     * this class anew. While another process holds the port (another test run on this machine),
     * this waits for it, so that every run talks to its own server.
     */
    public static synchronized void start(int port) {
        String mark = "calvarix.standin." + port;
        if (running != null || System.getProperty(mark) != null) {
            return;
        }
        try {
            StandInServer server = new StandInServer();
            while (true) {
                try {
                    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                    http.createContext("/", server::handle);
                    http.start();
                    break;
                } catch (BindException e) {
                    Thread.sleep(500);
                }
            }
            running = server;
            System.setProperty(mark, "started");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Stand-in server on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/");
    }

    private static JsonObject load(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /* ---------------- HTTP ---------------- */

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = parameters(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                q.putAll(parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.equals("/wxengine/rest/graph/getThumbnailGraph")) {
                thumbnail(exchange, q, 12);
            } else if (path.equals("/wxengine/rest/graph/getWindGraph")) {
                thumbnail(exchange, q, 48);
            } else if (path.startsWith("/wxengine/rest/")) {
                json(exchange, answer(() -> rest(path.substring("/wxengine/rest/".length()), q)));
            } else if (path.equals("/config/calvarix-android.json")) {
                json(exchange, config);
            } else if (path.equals("/adjust/install_id")) {
                installId(exchange, q);
            } else if (path.equals("/tides/getTideSitesByLatLon")) {
                json(exchange, answer(() -> tideSites(q)));
            } else if (path.equals("/tides/getTideEventsBySiteName")) {
                json(exchange, answer(() -> tideEvents(q)));
            } else if (path.equals("/cgi-bin/tide.png")) {
                tideChart(exchange, q);
            } else if (path.startsWith("/tiles/")) {
                tile(exchange, path);
            } else if (path.startsWith("/pages/")) {
                page(exchange, path, q);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parameters(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends a JSON answer with the HTTP status its "status" calls for (200 without one). */
    private void json(HttpExchange exchange, JsonObject answer) throws IOException {
        JsonObject status = answer.getAsJsonObject("status");
        int code = status == null ? 200 : httpStatus(status.get("status_code").getAsInt());
        send(exchange, code, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The answer of a call, or the status of its refusal. */
    private static JsonObject answer(Supplier<JsonObject> call) {
        try {
            return call.get();
        } catch (Refused refused) {
            return status(refused.code, refused.getMessage());
        }
    }

    private static int httpStatus(int code) {
        switch (code) {
            case 0: return 200;
            case 2: case 3: case 7: return 401;
            case 4: return 409;
            case 5: return 404;
            case 6: return 403;
            default: return 400;
        }
    }

    private static JsonObject status(int code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("status_code", code);
        status.addProperty("status_message", message);
        JsonObject answer = new JsonObject();
        answer.add("status", status);
        return answer;
    }

    private static String require(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new Refused(1, "Missing parameter " + name);
        }
        return value.trim();
    }

    private static int integer(Map<String, String> q, String name) {
        try {
            return Integer.parseInt(require(q, name));
        } catch (NumberFormatException e) {
            throw new Refused(1, "Not a number: " + name);
        }
    }

    private static double number(Map<String, String> q, String name, double limit) {
        try {
            double value = Double.parseDouble(require(q, name));
            if (Math.abs(value) > limit) {
                throw new Refused(1, "Out of range: " + name);
            }
            return value;
        } catch (NumberFormatException e) {
            throw new Refused(1, "Not a number: " + name);
        }
    }

    /* ---------------- REST ---------------- */

    private JsonObject rest(String call, Map<String, String> q) {
        checkApiKey(q);
        JsonObject account = sessions.get(q.get("wf_token"));
        JsonObject answer = status(0, "SUCCESS");
        switch (call) {
            case "member/getProducts": return products(answer);
            case "member/login": return login(answer, q);
            case "member/logout": sessions.remove(q.get("wf_token"), signedIn(account)); return answer;
            case "member/checkToken": answer.add("member", member(signedIn(account), q.get("wf_token"))); return answer;
            case "member/createFreeAccount": return createAccount(answer, q);
            case "member/updateAccount": return updateAccount(answer, signedIn(account), q);
            case "member/deleteAccount": return deleteAccount(answer, signedIn(account), q);
            case "member/resetPassword": findAccount(require(q, "username")).addProperty("reset_requested", Instant.now().toString()); return answer;
            case "member/registerDevice": answer.add("alert_device", registerDevice(signedIn(account), q)); return answer;
            case "member/redeemPromoCode": return redeemPromoCode(answer, signedIn(account), q);
            case "profile/getProfiles": answer.add("profiles", profiles(signedIn(account))); return answer;
            case "profile/addProfile": return addProfile(answer, signedIn(account), q);
            case "profile/deleteProfile": return deleteProfile(answer, signedIn(account), q);
            case "profile/addSpot": return addSpot(answer, signedIn(account), q);
            case "profile/addContainer": return addContainer(answer, signedIn(account), q);
            case "profile/getFavorites": return favorites(answer, signedIn(account), q);
            case "spot/getSpotSetByList": return spotsByList(answer, account, q);
            case "spot/getSpotSetByLatLon": return spotsByLatLon(answer, account, q);
            case "spot/getSpotSetBySearch": return spotsBySearch(answer, account, q);
            case "model/getAvailableModelsBySpot": return availableModels(answer, account, spot(integer(q, "spot_id")));
            case "model/getAvailableModelsByLatLon": return availableModels(answer, account, nearestSpot(q));
            case "model/getModelDataBySpot": return modelData(answer, account, spot(integer(q, "spot_id")), q);
            case "model/getModelDataByLatLon": return modelData(answer, account, nearestSpot(q), q);
            case "alert/getAlertDevices": return alertDevices(answer, signedIn(account));
            case "alert/getAlerts": return alerts(answer, signedIn(account), q);
            case "forecast/getProForecasts": return proForecasts(answer);
            case "forecast/sendFeedback": return forecastFeedback(answer, account, q);
            case "storm/getActiveStorms": return activeStorms(answer, q);
            case "alert/hello": answer.add("alert_device", hello(null, q)); return answer;
            case "alert/signIn": answer.add("alert_device", hello(signedIn(account), q)); return answer;
            case "alert/saveAlert": return saveAlert(answer, signedIn(account), q);
            case "alert/setAlertEnabled": alert(signedIn(account), integer(q, "alert_id")).addProperty("enabled", Boolean.parseBoolean(require(q, "enabled"))); return answer;
            default: throw new Refused(5, "Unknown call " + call);
        }
    }

    private void checkApiKey(Map<String, String> q) {
        if (!apiKeys.contains(new JsonPrimitive(String.valueOf(q.get("api_key"))))) {
            throw new Refused(7, "Invalid API key");
        }
    }

    private static JsonObject signedIn(JsonObject account) {
        if (account == null) {
            throw new Refused(2, "Not signed in, or the session has expired");
        }
        return account;
    }

    /* ---------------- members ---------------- */

    private JsonArray kits() {
        return products.getAsJsonArray("member_level_kits");
    }

    private JsonObject kit(int level) {
        for (JsonElement kit : kits()) {
            if (kit.getAsJsonObject().get("member_level").getAsInt() == level) {
                return kit.getAsJsonObject();
            }
        }
        throw new IllegalStateException("No kit for member level " + level);
    }

    private boolean hasFeature(int level, String featureId) {
        for (JsonElement feature : products.getAsJsonArray("features")) {
            JsonObject f = feature.getAsJsonObject();
            if (f.get("feature_id").getAsString().equals(featureId)) {
                for (JsonElement l : f.getAsJsonArray("member_levels")) {
                    if (l.getAsInt() == level) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The kits and features, each feature with the names of the memberships that have it. */
    private JsonObject products(JsonObject answer) {
        answer.add("member_level_kits", kits().deepCopy());
        JsonArray features = new JsonArray();
        for (JsonElement feature : products.getAsJsonArray("features")) {
            JsonObject f = feature.getAsJsonObject().deepCopy();
            List<String> names = new ArrayList<>();
            for (JsonElement level : f.getAsJsonArray("member_levels")) {
                String name = kit(level.getAsInt()).get("name").getAsString();
                names.add(name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1));
            }
            f.addProperty("memberships_str", String.join(", ", names));
            features.add(f);
        }
        answer.add("features", features);
        return answer;
    }

    /** The member level an account has now: a running trial's, else the one it pays for; 0 for a guest. */
    private static int level(JsonObject account) {
        if (account == null) {
            return 0;
        }
        JsonObject trial = account.getAsJsonObject("trial");
        if (trial != null && LocalDate.now().isBefore(LocalDate.parse(trial.get("ends").getAsString()))) {
            return trial.get("member_level").getAsInt();
        }
        return account.get("member_level").getAsInt();
    }

    private JsonObject member(JsonObject account, String token) {
        int level = level(account);
        int paid = account.get("member_level").getAsInt();
        JsonObject kit = kit(level);
        int kitIndex = 0;
        while (!kits().get(kitIndex).equals(kit)) {
            kitIndex++;
        }
        boolean canToggleAds = hasFeature(level, "16");
        JsonObject m = new JsonObject();
        m.addProperty("member_id", account.get("member_id").getAsString());
        m.addProperty("username", account.get("username").getAsString());
        m.addProperty("email", account.get("email").getAsString());
        m.addProperty("token", token);
        m.addProperty("member_level", String.valueOf(level));
        m.addProperty("member_level_name", kit.get("name").getAsString());
        m.addProperty("non_trial_member_level", paid);
        m.addProperty("non_trial_member_level_name", kit(paid).get("name").getAsString());
        m.addProperty("access_level", Math.min(kitIndex + 1, 3));
        m.addProperty("zip", account.get("zip").getAsInt());
        m.addProperty("primary_activity", account.get("primary_activity").getAsString());
        m.addProperty("active_profile_id", account.getAsJsonArray("profiles").get(0).getAsJsonObject().get("profile_id").getAsInt());
        m.addProperty("can_toggle_ads", String.valueOf(canToggleAds));
        m.addProperty("show_ads", String.valueOf(!canToggleAds));
        m.addProperty("show_ads_toggle", String.valueOf(canToggleAds));
        m.addProperty("default_ads_toggle_state", "false");
        m.addProperty("trial_msg", level == paid ? "unavailable" : "Your " + kit.get("name").getAsString()
                + " trial ends on " + account.getAsJsonObject("trial").get("ends").getAsString());
        return m;
    }

    private JsonObject findAccount(String usernameOrEmail) {
        for (JsonObject account : accounts) {
            if (account.get("username").getAsString().equalsIgnoreCase(usernameOrEmail)
                    || account.get("email").getAsString().equalsIgnoreCase(usernameOrEmail)) {
                return account;
            }
        }
        throw new Refused(5, "No such account");
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void checkPassword(JsonObject account, String password) {
        if (!hash(account.get("salt").getAsString(), password).equals(account.get("password_sha256").getAsString())) {
            throw new Refused(3, "Wrong username or password");
        }
    }

    private JsonObject session(JsonObject answer, JsonObject account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        answer.add("member", member(account, token));
        return answer;
    }

    /** A promo code from products.json gives the account a trial of its level, once per account. */
    private JsonObject redeemPromoCode(JsonObject answer, JsonObject account, Map<String, String> q) {
        String code = require(q, "promo_code");
        for (JsonElement element : products.getAsJsonArray("promo_codes")) {
            JsonObject promo = element.getAsJsonObject();
            if (promo.get("code").getAsString().equalsIgnoreCase(code)) {
                if (!account.has("redeemed_codes")) {
                    account.add("redeemed_codes", new JsonArray());
                }
                JsonPrimitive used = new JsonPrimitive(promo.get("code").getAsString());
                if (account.getAsJsonArray("redeemed_codes").contains(used)) {
                    throw new Refused(4, "This code has been redeemed already");
                }
                account.getAsJsonArray("redeemed_codes").add(used);
                JsonObject trial = new JsonObject();
                trial.add("member_level", promo.get("member_level"));
                trial.addProperty("ends", LocalDate.now().plusDays(promo.get("days").getAsInt()).toString());
                account.add("trial", trial);
                answer.add("member", member(account, q.get("wf_token")));
                return answer;
            }
        }
        throw new Refused(5, "Unknown promo code");
    }

    private JsonObject login(JsonObject answer, Map<String, String> q) {
        JsonObject account;
        try {
            account = findAccount(require(q, "username"));
        } catch (Refused unknown) {
            throw new Refused(3, "Wrong username or password");
        }
        checkPassword(account, require(q, "password"));
        return session(answer, account);
    }

    private static String validEmail(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refused(1, "Invalid e-mail address");
        }
        return email;
    }

    private void requireFree(String email, JsonObject except) {
        for (JsonObject account : accounts) {
            if (account != except && (account.get("username").getAsString().equalsIgnoreCase(email)
                    || account.get("email").getAsString().equalsIgnoreCase(email))) {
                throw new Refused(4, "An account with this e-mail exists");
            }
        }
    }

    private JsonObject createAccount(JsonObject answer, Map<String, String> q) {
        String email = validEmail(require(q, "email"));
        String password = require(q, "password");
        if (password.length() < 6) {
            throw new Refused(1, "The password needs 6 characters or more");
        }
        requireFree(email, null);
        JsonObject account = new JsonObject();
        account.addProperty("member_id", nextId++);
        account.addProperty("username", email);
        account.addProperty("email", email);
        String salt = UUID.randomUUID().toString().substring(0, 8);
        account.addProperty("salt", salt);
        account.addProperty("password_sha256", hash(salt, password));
        account.addProperty("member_level", kits().get(0).getAsJsonObject().get("member_level").getAsInt());
        account.addProperty("zip", 0);
        account.addProperty("primary_activity", "");
        account.addProperty("newsletter", Boolean.parseBoolean(q.get("newsletter")));
        JsonObject profile = new JsonObject();
        profile.addProperty("profile_id", nextId++);
        profile.addProperty("name", "Favorites");
        profile.add("spots", new JsonArray());
        JsonArray profiles = new JsonArray();
        profiles.add(profile);
        account.add("profiles", profiles);
        account.add("devices", new JsonArray());
        account.add("alerts", new JsonArray());
        accounts.add(account);
        return session(answer, account);
    }

    private JsonObject updateAccount(JsonObject answer, JsonObject account, Map<String, String> q) {
        if (!account.get("username").getAsString().equalsIgnoreCase(require(q, "username"))) {
            throw new Refused(6, "Not this session's account");
        }
        checkPassword(account, require(q, "password"));
        String email = validEmail(require(q, "new_email"));
        requireFree(email, account);
        if (account.get("username").getAsString().equalsIgnoreCase(account.get("email").getAsString())) {
            account.addProperty("username", email);
        }
        account.addProperty("email", email);
        answer.add("member", member(account, q.get("wf_token")));
        return answer;
    }

    private JsonObject deleteAccount(JsonObject answer, JsonObject account, Map<String, String> q) {
        checkPassword(account, require(q, "password"));
        accounts.remove(account);
        sessions.values().removeIf(a -> a == account);
        return answer;
    }

    private JsonObject registerDevice(JsonObject account, Map<String, String> q) {
        String pushToken = require(q, "push_token");
        JsonArray devices = account.getAsJsonArray("devices");
        for (JsonElement device : devices) {
            if (device.getAsJsonObject().get("push_token").getAsString().equals(pushToken)) {
                return device.getAsJsonObject();
            }
        }
        JsonObject device = new JsonObject();
        device.addProperty("id", nextId++);
        device.addProperty("device_type_id", q.containsKey("device_type_id") ? integer(q, "device_type_id") : 5);
        device.addProperty("name", "Android device");
        device.addProperty("push_token", pushToken);
        devices.add(device);
        return device;
    }

    private void installId(HttpExchange exchange, Map<String, String> q) throws IOException {
        JsonObject account = sessions.get(q.get("wf_token"));
        String adid = q.get("adid");
        int status = account == null ? 401 : adid == null || adid.isEmpty() ? 400 : 200;
        if (status == 200) {
            account.addProperty("install_id", adid);
        }
        send(exchange, status, "application/json", (status == 200 ? "\"stored\"" : "\"refused\"").getBytes(StandardCharsets.UTF_8));
    }

    /* ---------------- profiles ---------------- */

    private JsonArray profiles(JsonObject account) {
        JsonArray list = new JsonArray();
        for (JsonElement p : account.getAsJsonArray("profiles")) {
            JsonObject profile = new JsonObject();
            profile.add("profile_id", p.getAsJsonObject().get("profile_id"));
            profile.add("name", p.getAsJsonObject().get("name"));
            list.add(profile);
        }
        return list;
    }

    private static JsonObject profile(JsonObject account, int profileId) {
        for (JsonElement p : account.getAsJsonArray("profiles")) {
            if (p.getAsJsonObject().get("profile_id").getAsInt() == profileId) {
                return p.getAsJsonObject();
            }
        }
        throw new Refused(5, "No such profile");
    }

    private JsonObject addProfile(JsonObject answer, JsonObject account, Map<String, String> q) {
        String name = require(q, "name");
        for (JsonElement p : account.getAsJsonArray("profiles")) {
            if (p.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name)) {
                throw new Refused(4, "A profile of that name exists");
            }
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("profile_id", nextId++);
        profile.addProperty("name", name);
        profile.add("spots", new JsonArray());
        account.getAsJsonArray("profiles").add(profile);
        answer.add("profiles", profiles(account));
        return answer;
    }

    private JsonObject deleteProfile(JsonObject answer, JsonObject account, Map<String, String> q) {
        JsonArray all = account.getAsJsonArray("profiles");
        JsonObject profile = profile(account, integer(q, "profile_id"));
        if (all.size() == 1) {
            throw new Refused(6, "The last profile can't be deleted");
        }
        all.remove(profile);
        answer.add("default_profile_id", all.get(0).getAsJsonObject().get("profile_id"));
        answer.add("profiles", profiles(account));
        return answer;
    }

    private JsonObject addSpot(JsonObject answer, JsonObject account, Map<String, String> q) {
        JsonArray spots = profile(account, integer(q, "profile_id")).getAsJsonArray("spots");
        JsonObject spot = spot(integer(q, "spot_id"));
        if (!spots.contains(spot.get("spot_id"))) {
            spots.add(spot.get("spot_id"));
        }
        return answer;
    }

    private JsonObject addContainer(JsonObject answer, JsonObject account, Map<String, String> q) {
        JsonObject profile = profile(account, integer(q, "profile_id"));
        JsonObject container = new JsonObject();
        container.addProperty("container_type", require(q, "container_type"));
        try {
            container.add("options", JsonParser.parseString(require(q, "data")).getAsJsonObject());
        } catch (RuntimeException e) {
            throw new Refused(1, "The container data is no JSON object");
        }
        container.addProperty("name", require(q, "name"));
        if (!profile.has("containers")) {
            profile.add("containers", new JsonArray());
        }
        profile.getAsJsonArray("containers").add(container);
        return answer;
    }

    /* ---------------- spots ---------------- */

    private JsonObject spot(int spotId) {
        for (JsonElement spot : spotData.getAsJsonArray("spots")) {
            if (spot.getAsJsonObject().get("spot_id").getAsInt() == spotId) {
                return spot.getAsJsonObject();
            }
        }
        throw new Refused(5, "No spot " + spotId);
    }

    /** Great-circle distance in km. */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double distanceKm(JsonObject place, double lat, double lon) {
        return distanceKm(lat, lon, place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
    }

    /** The spot nearest to lat/lon, if one lies within 150 km. */
    private JsonObject nearestSpot(Map<String, String> q) {
        double lat = number(q, "lat", 90);
        double lon = number(q, "lon", 180);
        JsonObject nearest = null;
        for (JsonElement spot : spotData.getAsJsonArray("spots")) {
            if (nearest == null || distanceKm(spot.getAsJsonObject(), lat, lon) < distanceKm(nearest, lat, lon)) {
                nearest = spot.getAsJsonObject();
            }
        }
        if (nearest == null || distanceKm(nearest, lat, lon) > 150) {
            throw new Refused(5, "No data near this position");
        }
        return nearest;
    }

    /** Wind in knots to the unit asked for; its label. */
    private static double windFactor(String unit) {
        switch (unit.toLowerCase(Locale.ROOT)) {
            case "kts": case "knots": case "kt": return 1;
            case "kph": case "kmh": case "km/h": return 1.852;
            case "mph": return 1.150779;
            case "mps": case "m/s": return 0.514444;
            default: throw new Refused(1, "Unknown wind unit " + unit);
        }
    }

    private static String windLabel(String unit) {
        double factor = windFactor(unit);
        return factor == 1 ? "kts" : factor == 1.852 ? "km/h" : factor == 0.514444 ? "m/s" : "mph";
    }

    private static double temperature(double celsius, String unit) {
        switch (unit.toUpperCase(Locale.ROOT)) {
            case "C": return celsius;
            case "F": return celsius * 9 / 5 + 32;
            default: throw new Refused(1, "Unknown temperature unit " + unit);
        }
    }

    /** Kilometres to the unit asked for. */
    private static double distanceFactor(String unit) {
        switch (unit.toLowerCase(Locale.ROOT)) {
            case "km": return 1;
            case "mi": case "miles": return 0.621371;
            case "nm": return 0.539957;
            default: throw new Refused(1, "Unknown distance unit " + unit);
        }
    }

    /** Metres of height: feet when distances are in miles. */
    private static double height(double metres, String distanceUnit) {
        return distanceFactor(distanceUnit) == 0.621371 ? metres * 3.28084 : metres;
    }

    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    private static String compass(double degrees) {
        return COMPASS[(int) Math.round(((degrees % 360) + 360) % 360 / 22.5) % 16];
    }

    private static String beaufort(double kts) {
        int force = 0;
        while (force < BEAUFORT_KTS.length && kts >= BEAUFORT_KTS[force]) {
            force++;
        }
        return BEAUFORT[force];
    }

    private static String unit(Map<String, String> q, String name, String fallback) {
        String value = q.get(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * A spot as the app stores it (the provider's column names), in the units asked for, with
     * the account's favourite and alert flags when one is signed in, and the distance from a
     * searched point when there is one.
     */
    private JsonObject spotJson(JsonObject spot, JsonObject account, Map<String, String> q, double[] from) {
        String wind = unit(q, "units_wind", "kph");
        String temp = unit(q, "units_temp", "C");
        String distance = unit(q, "units_distance", "km");
        double factor = windFactor(wind);
        int spotId = spot.get("spot_id").getAsInt();
        JsonObject s = new JsonObject();
        s.addProperty("spot_id", spotId);
        for (String key : new String[]{"name", "latitude", "longitude", "spot_type", "provider", "region_id", "rank",
                "status_id", "status_message", "spot_message", "source_message", "product_ids"}) {
            s.add(key, spot.get(key));
        }
        s.addProperty("upgrade_available", level(account) < spot.get("min_level").getAsInt());
        if (from != null) {
            s.addProperty("distance", round1(distanceKm(spot, from[0], from[1]) * distanceFactor(distance)));
        }
        JsonObject obs = spot.getAsJsonObject("obs");
        Instant time = Instant.parse(obs.get("time").getAsString());
        double avg = obs.get("wind_avg_kts").getAsDouble();
        int dir = obs.get("wind_dir").getAsInt();
        s.addProperty("timestamp", time.toEpochMilli());
        s.addProperty("last_wind_ob_utc", time.getEpochSecond());
        s.addProperty("wind_speed_average", round1(avg * factor));
        s.addProperty("wind_speed_gust", round1(obs.get("wind_gust_kts").getAsDouble() * factor));
        s.addProperty("wind_speed_lull", round1(obs.get("wind_lull_kts").getAsDouble() * factor));
        s.addProperty("wind_direction_deg", dir);
        s.addProperty("wind_direction_text", compass(dir));
        s.addProperty("wind_desc", String.format(Locale.ROOT, "%s, %s %.0f %s", beaufort(avg), compass(dir), avg * factor, windLabel(wind)));
        s.addProperty("air_temperature", round1(temperature(obs.get("air_temp_c").getAsDouble(), temp)));
        s.addProperty("water_temperature", round1(temperature(obs.get("water_temp_c").getAsDouble(), temp)));
        s.addProperty("pressure", obs.get("pressure_hpa").getAsDouble());
        s.addProperty("wave_height", round1(height(obs.get("wave_height_m").getAsDouble(), distance)));
        s.addProperty("wave_period", obs.get("wave_period_s").getAsDouble());
        if (account != null) {
            int order = -1;
            int index = 0;
            for (JsonElement p : account.getAsJsonArray("profiles")) {
                for (JsonElement id : p.getAsJsonObject().getAsJsonArray("spots")) {
                    if (order < 0 && id.getAsInt() == spotId) {
                        order = index;
                    }
                    index++;
                }
            }
            s.addProperty("is_favorite", order >= 0);
            s.addProperty("favorite_sort_order", Math.max(order, 0));
            boolean exists = false;
            boolean active = false;
            for (JsonElement alert : account.getAsJsonArray("alerts")) {
                if (alert.getAsJsonObject().get("spot_id").getAsInt() == spotId) {
                    exists = true;
                    active |= alertActive(alert.getAsJsonObject(), spot);
                }
            }
            s.addProperty("alert_exists", exists);
            s.addProperty("alert_active", active);
        }
        return s;
    }

    private JsonObject spotSet(JsonObject answer, List<JsonObject> spots, JsonObject account, Map<String, String> q, double[] from) {
        JsonArray list = new JsonArray();
        for (JsonObject spot : spots) {
            list.add(spotJson(spot, account, q, from));
        }
        answer.add("spots", list);
        return answer;
    }

    /** The listed spots, "1,2," (a trailing comma and an empty list are fine); unknown ids are left out. */
    private JsonObject spotsByList(JsonObject answer, JsonObject account, Map<String, String> q) {
        List<JsonObject> spots = new ArrayList<>();
        for (String id : q.getOrDefault("spot_list", "").split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            try {
                spots.add(spot(Integer.parseInt(id.trim())));
            } catch (NumberFormatException e) {
                throw new Refused(1, "Not a spot id: " + id);
            } catch (Refused unknown) {
                // a spot the server no longer has
            }
        }
        return spotSet(answer, spots, account, q, null);
    }

    /** Spots within search_radius km (default 150) of lat/lon, nearest first, at most max_count (default 20). */
    private JsonObject spotsByLatLon(JsonObject answer, JsonObject account, Map<String, String> q) {
        final double lat = number(q, "lat", 90);
        final double lon = number(q, "lon", 180);
        double radius = q.containsKey("search_radius") ? number(q, "search_radius", 20000) : 150;
        int max = q.containsKey("max_count") ? integer(q, "max_count") : 20;
        List<JsonObject> spots = new ArrayList<>();
        for (JsonElement spot : spotData.getAsJsonArray("spots")) {
            if (distanceKm(spot.getAsJsonObject(), lat, lon) <= radius) {
                spots.add(spot.getAsJsonObject());
            }
        }
        spots.sort(Comparator.comparingDouble(spot -> distanceKm(spot, lat, lon)));
        spotSet(answer, spots.subList(0, Math.min(max, spots.size())), account, q, new double[]{lat, lon});
        JsonObject info = new JsonObject();
        info.addProperty("lat", lat);
        info.addProperty("lon", lon);
        info.addProperty("radius", round1(radius * distanceFactor(unit(q, "units_distance", "km"))));
        answer.add("search_info", info);
        return answer;
    }

    /** Spots whose name holds the search term (2 letters or more), by name. */
    private JsonObject spotsBySearch(JsonObject answer, JsonObject account, Map<String, String> q) {
        String term = require(q, "search").toLowerCase(Locale.ROOT);
        if (term.length() < 2) {
            throw new Refused(1, "Search for 2 letters or more");
        }
        List<JsonObject> spots = new ArrayList<>();
        for (JsonElement spot : spotData.getAsJsonArray("spots")) {
            if (spot.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT).contains(term)) {
                spots.add(spot.getAsJsonObject());
            }
        }
        spots.sort(Comparator.comparing(spot -> spot.get("name").getAsString()));
        return spotSet(answer, spots, account, q, null);
    }

    private JsonObject favorites(JsonObject answer, JsonObject account, Map<String, String> q) {
        List<JsonObject> spots = new ArrayList<>();
        for (JsonElement id : profile(account, integer(q, "profile_id")).getAsJsonArray("spots")) {
            spots.add(spot(id.getAsInt()));
        }
        spotSet(answer, spots, account, q, null);
        JsonArray list = answer.getAsJsonArray("spots");
        for (int i = 0; i < list.size(); i++) {
            list.get(i).getAsJsonObject().addProperty("is_favorite", true);
            list.get(i).getAsJsonObject().addProperty("favorite_sort_order", i);
        }
        return answer;
    }

    /* ---------------- models ---------------- */

    private List<JsonObject> modelsAt(JsonObject spot) {
        double lat = spot.get("latitude").getAsDouble();
        double lon = spot.get("longitude").getAsDouble();
        List<JsonObject> models = new ArrayList<>();
        for (JsonElement model : spotData.getAsJsonArray("models")) {
            JsonArray area = model.getAsJsonObject().getAsJsonArray("area");
            if (lat >= area.get(0).getAsDouble() && lon >= area.get(1).getAsDouble()
                    && lat <= area.get(2).getAsDouble() && lon <= area.get(3).getAsDouble()) {
                models.add(model.getAsJsonObject());
            }
        }
        return models;
    }

    private JsonObject availableModels(JsonObject answer, JsonObject account, JsonObject spot) {
        JsonArray summary = new JsonArray();
        for (JsonObject model : modelsAt(spot)) {
            JsonObject m = new JsonObject();
            for (String key : new String[]{"model_id", "model_short_name", "model_name"}) {
                m.add(key, model.get(key));
            }
            m.addProperty("upgrade_available", level(account) < model.get("min_level").getAsInt());
            summary.add(m);
        }
        answer.add("model_summary", summary);
        return answer;
    }

    /**
     * One hour of a model's forecast at a spot, in knots and degrees Celsius, from the spot's
     * climate: a sea breeze that sets in at 8 h, peaks at 14 h and dies at 20 h, veering from
     * its morning to its afternoon direction; the coldest hour at 4 h, the warmest at 16 h.
     */
    private static double[] hour(JsonObject spot, JsonObject model, ZonedDateTime time) {
        JsonObject f = spot.getAsJsonObject("forecast");
        double h = time.getHour() + model.get("shift_hours").getAsDouble();
        double breeze = h >= 8 && h <= 20 ? Math.sin(Math.PI * (h - 8) / 12) : 0;
        double low = f.getAsJsonArray("wind_kts").get(0).getAsDouble();
        double peak = f.getAsJsonArray("wind_kts").get(1).getAsDouble();
        double wind = (low + (peak - low) * breeze) * model.get("wind_scale").getAsDouble();
        double dir0 = f.getAsJsonArray("dir").get(0).getAsDouble();
        double turn = ((f.getAsJsonArray("dir").get(1).getAsDouble() - dir0 + 540) % 360) - 180;
        double dir = ((dir0 + turn * breeze) % 360 + 360) % 360;
        double tmin = f.getAsJsonArray("temp_c").get(0).getAsDouble();
        double tmax = f.getAsJsonArray("temp_c").get(1).getAsDouble();
        double temp = tmin + (tmax - tmin) * (0.5 - 0.5 * Math.cos(2 * Math.PI * (h - 4) / 24));
        double cloud = Math.max(0, Math.min(100, f.get("cloud").getAsDouble() + 15 * Math.cos(2 * Math.PI * h / 24)));
        double rain = cloud >= 50 ? f.get("rain_mm").getAsDouble() : 0;
        double wave = f.get("wave_m").getAsDouble() * (0.8 + 0.4 * breeze);
        return new double[]{wind, wind * f.get("gust_factor").getAsDouble(), dir, temp, cloud, rain, wave};
    }

    private JsonObject modelData(JsonObject answer, JsonObject account, JsonObject spot, Map<String, String> q) {
        List<JsonObject> models = modelsAt(spot);
        JsonObject model = models.get(0);
        int modelId = q.containsKey("model_id") ? integer(q, "model_id") : -1;
        if (modelId != -1) {
            model = null;
            for (JsonObject m : models) {
                if (m.get("model_id").getAsInt() == modelId) {
                    model = m;
                }
            }
            if (model == null) {
                throw new Refused(5, "Model " + modelId + " does not cover this spot");
            }
        }
        if (level(account) < model.get("min_level").getAsInt()) {
            throw new Refused(6, "This model needs a higher membership");
        }
        String wind = unit(q, "units_wind", "kph");
        String temp = unit(q, "units_temp", "C");
        String distance = unit(q, "units_distance", "km");
        ZoneId zone = ZoneId.of(spot.get("timezone").getAsString());
        ZonedDateTime start = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.HOURS);
        JsonArray data = new JsonArray();
        for (int i = 0; i < 48; i++) {
            ZonedDateTime time = start.plusHours(i);
            double[] v = hour(spot, model, time);
            JsonObject o = new JsonObject();
            o.addProperty("model_time_local", LOCAL.format(time));
            o.addProperty("wind_speed", round1(v[0] * windFactor(wind)));
            o.addProperty("wind_gust", round1(v[1] * windFactor(wind)));
            o.addProperty("wind_dir", (int) Math.round(v[2]) % 360);
            o.addProperty("wind_dir_txt", compass(v[2]));
            o.addProperty("temp", round1(temperature(v[3], temp)));
            o.addProperty("cloud_cover", Math.round(v[4]));
            o.addProperty("precip_type", v[5] > 0 ? "rain" : "none");
            o.addProperty("total_precip", v[5]);
            o.addProperty("wave_height", round1(height(v[6], distance)));
            data.add(o);
        }
        JsonArray sun = new JsonArray();
        for (int day = 0; day < 3; day++) {
            LocalDate date = start.toLocalDate().plusDays(day);
            JsonObject o = new JsonObject();
            o.addProperty("sunrise_local", LOCAL.format(sun(spot, date, zone, true)));
            o.addProperty("sunset_local", LOCAL.format(sun(spot, date, zone, false)));
            sun.add(o);
        }
        answer.add("model_id", model.get("model_id"));
        answer.add("model_short_name", model.get("model_short_name"));
        answer.add("model_name", model.get("model_name"));
        answer.add("model_data", data);
        answer.add("sun_times", sun);
        return answer;
    }

    /** Sunrise or sunset at a spot on a day (solar declination and equation of time). */
    private static ZonedDateTime sun(JsonObject spot, LocalDate date, ZoneId zone, boolean rise) {
        double lat = Math.toRadians(spot.get("latitude").getAsDouble());
        double lon = spot.get("longitude").getAsDouble();
        int n = date.getDayOfYear();
        double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + n) / 365);
        double b = 2 * Math.PI * (n - 81) / 364;
        double equation = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(declination))
                / (Math.cos(lat) * Math.cos(declination));
        double hourAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))));
        double noonUtcMinutes = 720 - 4 * lon - equation;
        double minutes = noonUtcMinutes + (rise ? -4 : 4) * hourAngle;
        return date.atStartOfDay(ZoneId.of("UTC")).plusSeconds(Math.round(minutes * 60)).withZoneSameInstant(zone);
    }

    /* ---------------- pro forecasts ---------------- */

    /** The pro forecasts by name, each with the local time of its latest issue. */
    private JsonObject proForecasts(JsonObject answer) {
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement forecast : briefings.getAsJsonArray("pro_forecasts")) {
            sorted.add(forecast.getAsJsonObject());
        }
        sorted.sort(Comparator.comparing(forecast -> forecast.get("name").getAsString()));
        JsonArray list = new JsonArray();
        for (JsonObject forecast : sorted) {
            JsonObject o = new JsonObject();
            for (String key : new String[]{"forecast_id", "name", "region"}) {
                o.add(key, forecast.get(key));
            }
            o.addProperty("issued", issued(forecast));
            list.add(o);
        }
        answer.add("pro_forecasts", list);
        return answer;
    }

    /** The local time of a pro forecast's latest issue. */
    private static String issued(JsonObject forecast) {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC"));
        ZonedDateTime issued = now.truncatedTo(ChronoUnit.DAYS).plusHours(forecast.get("issue_hour_utc").getAsInt());
        if (issued.isAfter(now)) {
            issued = issued.minusDays(1);
        }
        return LOCAL.format(issued.withZoneSameInstant(ZoneId.of(forecast.get("timezone").getAsString())));
    }

    private JsonObject proForecast(int forecastId) {
        for (JsonElement forecast : briefings.getAsJsonArray("pro_forecasts")) {
            if (forecast.getAsJsonObject().get("forecast_id").getAsInt() == forecastId) {
                return forecast.getAsJsonObject();
            }
        }
        throw new Refused(5, "No pro forecast " + forecastId);
    }

    /** Keeps a reader's feedback on a pro forecast (and the issue it was about), with who sent it. */
    private JsonObject forecastFeedback(JsonObject answer, JsonObject account, Map<String, String> q) {
        JsonObject forecast = proForecast(integer(q, "forecast_id"));
        JsonObject feedback = new JsonObject();
        feedback.addProperty("published_forecast_id", q.getOrDefault("published_forecast_id", ""));
        feedback.addProperty("text", require(q, "feedback"));
        feedback.addProperty("from", account == null ? "guest" : account.get("username").getAsString());
        feedback.addProperty("time", Instant.now().toString());
        if (!forecast.has("feedback")) {
            forecast.add("feedback", new JsonArray());
        }
        forecast.getAsJsonArray("feedback").add(feedback);
        return answer;
    }

    /* ---------------- storms ---------------- */

    /** The active storms, strongest first, with their class and wind in the unit asked for. */
    private JsonObject activeStorms(JsonObject answer, Map<String, String> q) {
        String unit = unit(q, "units_wind", "kph");
        List<JsonObject> active = new ArrayList<>();
        for (JsonElement storm : storms.getAsJsonArray("storms")) {
            if (storm.getAsJsonObject().get("status").getAsString().equals("active")) {
                active.add(storm.getAsJsonObject());
            }
        }
        active.sort(Comparator.comparingDouble(storm -> -storm.get("max_wind_kts").getAsDouble()));
        JsonArray list = new JsonArray();
        for (JsonObject storm : active) {
            double kts = storm.get("max_wind_kts").getAsDouble();
            JsonObject o = new JsonObject();
            for (String key : new String[]{"storm_id", "name", "basin"}) {
                o.add(key, storm.get(key));
            }
            o.addProperty("max_wind", Math.round(kts * windFactor(unit)));
            o.addProperty("wind_unit", windLabel(unit));
            o.addProperty("category", stormClass(kts));
            list.add(o);
        }
        answer.add("storms", list);
        return answer;
    }

    private JsonObject storm(String stormId) {
        for (JsonElement storm : storms.getAsJsonArray("storms")) {
            if (storm.getAsJsonObject().get("storm_id").getAsString().equals(stormId)) {
                return storm.getAsJsonObject();
            }
        }
        throw new Refused(5, "No storm " + stormId);
    }

    /** The Saffir-Simpson class of a sustained wind in knots. */
    private static String stormClass(double kts) {
        int[] lowestKts = {64, 83, 96, 113, 137};
        int category = 0;
        while (category < lowestKts.length && kts >= lowestKts[category]) {
            category++;
        }
        return category > 0 ? "Category " + category + " hurricane" : kts >= 34 ? "Tropical storm" : "Tropical depression";
    }

    /* ---------------- alerts ---------------- */

    /** An alert watches now when it is on and the spot's local day and time fall in its days and hours. */
    private static boolean alertActive(JsonObject alert, JsonObject spot) {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(spot.get("timezone").getAsString()));
        int day = now.getDayOfWeek() == DayOfWeek.SUNDAY ? 1 : now.getDayOfWeek().getValue() + 1;
        int minute = now.getHour() * 60 + now.getMinute();
        int from = alert.get("from_hour").getAsInt() * 60 + alert.get("from_minute").getAsInt();
        int to = alert.get("to_hour").getAsInt() * 60 + alert.get("to_minute").getAsInt();
        boolean inHours = from <= to ? minute >= from && minute <= to : minute >= from || minute <= to;
        return alert.get("enabled").getAsBoolean() && inHours
                && alert.getAsJsonArray("days").contains(new JsonPrimitive(day));
    }

    private JsonObject alertDevices(JsonObject answer, JsonObject account) {
        JsonArray devices = new JsonArray();
        for (JsonElement device : account.getAsJsonArray("devices")) {
            JsonObject d = device.getAsJsonObject().deepCopy();
            d.remove("push_token");
            devices.add(d);
        }
        answer.add("alert_devices", devices);
        return answer;
    }

    /**
     * A device's hello: the device of that device_uuid, recorded at its first hello, at the place
     * it reports (lat/lon, when it knows one). Given an account, the device receives that
     * account's alerts from then on.
     */
    private JsonObject hello(JsonObject account, Map<String, String> q) {
        String uuid = require(q, "device_uuid");
        JsonObject device = helloDevices.get(uuid);
        if (device == null) {
            device = new JsonObject();
            device.addProperty("id", nextId++);
            device.addProperty("device_type_id", q.containsKey("device_type_id") ? integer(q, "device_type_id") : 5);
            device.addProperty("name", "Android device");
            device.addProperty("push_token", "");
            helloDevices.put(uuid, device);
        }
        if (q.containsKey("lat")) {
            device.addProperty("lat", number(q, "lat", 90));
            device.addProperty("lon", number(q, "lon", 180));
        }
        if (account != null && !account.getAsJsonArray("devices").contains(device)) {
            account.getAsJsonArray("devices").add(device);
        }
        return device;
    }

    private static JsonObject alert(JsonObject account, int alertId) {
        for (JsonElement alert : account.getAsJsonArray("alerts")) {
            if (alert.getAsJsonObject().get("alert_id").getAsInt() == alertId) {
                return alert.getAsJsonObject();
            }
        }
        throw new Refused(5, "No such alert");
    }

    /** A whole-number parameter from min to max. */
    private static int ranged(Map<String, String> q, String name, int min, int max) {
        int n = integer(q, name);
        if (n < min || n > max) {
            throw new Refused(1, "Out of range: " + name);
        }
        return n;
    }

    /** The comma-separated whole numbers of a parameter, each from min to max ("" for none). */
    private static JsonArray ints(Map<String, String> q, String name, int min, int max) {
        JsonArray list = new JsonArray();
        for (String value : q.getOrDefault(name, "").split(",")) {
            if (!value.trim().isEmpty()) {
                list.add(ranged(Map.of(name, value), name, min, max));
            }
        }
        return list;
    }

    /**
     * Changes one of the account's alerts (alert_id), or adds one on one of the account's devices
     * (alert_device_id): its spot, name, on/off, wind range (in the unit of units_wind, kept in
     * knots), directions, days, hours, trigger and frequency. Answers its alert_id.
     */
    private JsonObject saveAlert(JsonObject answer, JsonObject account, Map<String, String> q) {
        JsonObject values = new JsonObject();
        values.addProperty("spot_id", spot(integer(q, "spot_id")).get("spot_id").getAsInt());
        values.addProperty("name", require(q, "name"));
        values.addProperty("enabled", Boolean.parseBoolean(require(q, "enabled")));
        values.add("directions", ints(q, "directions", 0, 359));
        values.add("days", ints(q, "days", 1, 7));
        double factor = windFactor(unit(q, "units_wind", "kph"));
        double min = number(q, "wind_min", 1000) / factor;
        double max = number(q, "wind_max", 1000) / factor;
        if (min < 0 || min > max) {
            throw new Refused(1, "The wind range must go from 0 or more up to its maximum");
        }
        values.addProperty("wind_min_kts", min);
        values.addProperty("wind_max_kts", max);
        values.addProperty("trigger", integer(q, "trigger"));
        values.addProperty("frequency", integer(q, "frequency"));
        for (String name : new String[]{"from_hour", "to_hour", "from_minute", "to_minute"}) {
            values.addProperty(name, ranged(q, name, 0, name.endsWith("hour") ? 23 : 59));
        }
        JsonObject alert;
        if (q.containsKey("alert_id")) {
            alert = alert(account, integer(q, "alert_id"));
        } else {
            int deviceId = integer(q, "alert_device_id");
            boolean own = false;
            for (JsonElement device : account.getAsJsonArray("devices")) {
                own |= device.getAsJsonObject().get("id").getAsInt() == deviceId;
            }
            if (!own) {
                throw new Refused(5, "No such alert device");
            }
            alert = new JsonObject();
            alert.addProperty("alert_id", nextId++);
            alert.addProperty("alert_device_id", deviceId);
            account.getAsJsonArray("alerts").add(alert);
        }
        for (Map.Entry<String, JsonElement> value : values.entrySet()) {
            alert.add(value.getKey(), value.getValue());
        }
        answer.addProperty("alert_id", alert.get("alert_id").getAsInt());
        return answer;
    }

    /** The account's alerts on devices of the listed types (all when none is listed), wind in the unit asked for. */
    private JsonObject alerts(JsonObject answer, JsonObject account, Map<String, String> q) {
        List<String> types = Arrays.asList(q.getOrDefault("device_type_ids", "").split(","));
        double factor = windFactor(unit(q, "units_wind", "kph"));
        JsonArray list = new JsonArray();
        for (JsonElement a : account.getAsJsonArray("alerts")) {
            JsonObject alert = a.getAsJsonObject();
            String type = "";
            for (JsonElement device : account.getAsJsonArray("devices")) {
                if (device.getAsJsonObject().get("id").getAsInt() == alert.get("alert_device_id").getAsInt()) {
                    type = device.getAsJsonObject().get("device_type_id").getAsString();
                }
            }
            if (q.getOrDefault("device_type_ids", "").isEmpty() || types.contains(type)) {
                JsonObject o = alert.deepCopy();
                o.remove("wind_min_kts");
                o.remove("wind_max_kts");
                o.addProperty("wind_min", round1(alert.get("wind_min_kts").getAsDouble() * factor));
                o.addProperty("wind_max", round1(alert.get("wind_max_kts").getAsDouble() * factor));
                o.addProperty("active", alertActive(alert, spot(alert.get("spot_id").getAsInt())));
                list.add(o);
            }
        }
        answer.add("alerts", list);
        return answer;
    }

    /* ---------------- tides ---------------- */

    private JsonObject tideSite(String name) {
        for (JsonElement site : spotData.getAsJsonArray("tide_sites")) {
            if (site.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name)) {
                return site.getAsJsonObject();
            }
        }
        return null;
    }

    /** Tide sites within 150 km of lat/lon, nearest first. */
    private JsonObject tideSites(Map<String, String> q) {
        final double lat = number(q, "lat", 90);
        final double lon = number(q, "lon", 180);
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement site : spotData.getAsJsonArray("tide_sites")) {
            if (distanceKm(site.getAsJsonObject(), lat, lon) <= 150) {
                near.add(site.getAsJsonObject());
            }
        }
        near.sort(Comparator.comparingDouble(site -> distanceKm(site, lat, lon)));
        JsonArray list = new JsonArray();
        for (JsonObject site : near) {
            JsonObject o = new JsonObject();
            o.add("name", site.get("name"));
            o.add("latitude", site.get("latitude"));
            o.add("longitude", site.get("longitude"));
            o.addProperty("distance", round1(distanceKm(site, lat, lon) * distanceFactor(unit(q, "units_distance", "km"))));
            list.add(o);
        }
        JsonObject answer = status(0, "SUCCESS");
        answer.add("tideSites", list);
        return answer;
    }

    /** The site's range at a time: the mean range swelling and shrinking over the spring-neap cycle. */
    private static double tideAmplitude(JsonObject site, double hoursSinceHigh) {
        return site.get("amplitude_m").getAsDouble() * (1 + 0.2 * Math.cos(2 * Math.PI * hoursSinceHigh / (24 * SPRING_NEAP_DAYS)));
    }

    private static double hoursSince(Instant from, Instant to) {
        return (to.toEpochMilli() - from.toEpochMilli()) / 3600000.0;
    }

    /** The three days of the tide chart and events, from the site's local midnight today. */
    private static ZonedDateTime tideStart(JsonObject site) {
        return ZonedDateTime.now(ZoneId.of(site.get("timezone").getAsString())).truncatedTo(ChronoUnit.DAYS);
    }

    /** High and low waters of three days: semidiurnal, from the site's reference high water. */
    private JsonObject tideEvents(Map<String, String> q) {
        JsonObject site = tideSite(q.getOrDefault("tideSiteName", ""));
        if (site == null) {
            throw new Refused(5, "No such tide site");
        }
        JsonArray events = new JsonArray();
        Instant high = Instant.parse(site.get("high_water_utc").getAsString());
        ZonedDateTime start = tideStart(site);
        double half = TIDE_PERIOD_HOURS / 2;
        long k = (long) Math.ceil(hoursSince(high, start.toInstant()) / half);
        for (; ; k++) {
            ZonedDateTime time = high.plusMillis(Math.round(k * half * 3600000)).atZone(start.getZone());
            if (!time.isBefore(start.plusDays(3))) {
                break;
            }
            double amplitude = tideAmplitude(site, k * half);
            JsonObject event = new JsonObject();
            event.addProperty("dateTime", LOCAL.format(time));
            event.addProperty("eventName", k % 2 == 0 ? "High" : "Low");
            event.addProperty("eventValue", Math.round((site.get("mean_m").getAsDouble() + (k % 2 == 0 ? amplitude : -amplitude)) * 100) / 100.0);
            events.add(event);
        }
        JsonObject answer = status(0, "SUCCESS");
        answer.add("tideEvents", events);
        return answer;
    }

    private static void png(HttpExchange exchange, BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    private static Graphics2D canvas(BufferedImage image, Color background) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(background);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        return g;
    }

    /** The water height over the three days of the events, with a line at each midnight. */
    private void tideChart(HttpExchange exchange, Map<String, String> q) throws IOException {
        JsonObject site = tideSite(q.getOrDefault("tideSiteName", ""));
        int width;
        int height;
        try {
            width = Integer.parseInt(q.getOrDefault("width", "800"));
            height = Integer.parseInt(q.getOrDefault("height", "200"));
        } catch (NumberFormatException e) {
            width = -1;
            height = -1;
        }
        if (site == null || width < 16 || width > 4096 || height < 16 || height > 1024) {
            send(exchange, site == null ? 404 : 400, "text/plain", "Refused".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Instant high = Instant.parse(site.get("high_water_utc").getAsString());
        ZonedDateTime start = tideStart(site);
        double mean = site.get("mean_m").getAsDouble();
        double top = mean + site.get("amplitude_m").getAsDouble() * 1.3;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(image, new Color(0xE3F2FD));
        Path2D.Double water = new Path2D.Double();
        water.moveTo(0, height);
        for (int x = 0; x <= width; x++) {
            double hours = hoursSince(high, start.toInstant()) + 72.0 * x / width;
            double level = mean + tideAmplitude(site, hours) * Math.cos(2 * Math.PI * hours / TIDE_PERIOD_HOURS);
            water.lineTo(x, height - height * level / top);
        }
        water.lineTo(width, height);
        water.closePath();
        g.setColor(new Color(0x1565C0));
        g.fill(water);
        g.setColor(new Color(0x37474F));
        g.setStroke(new BasicStroke(2));
        for (int day = 1; day < 3; day++) {
            g.drawLine(width * day / 3, 0, width * day / 3, height);
        }
        g.dispose();
        png(exchange, image);
    }

    /**
     * A spot's wind, in bars coloured by strength: the hours before now ("wind") or after
     * ("forecast"); 12 for the thumbnail, 48 for the scrolling wind graph.
     */
    private void thumbnail(HttpExchange exchange, Map<String, String> q, int hours) throws IOException {
        JsonObject spot;
        try {
            checkApiKey(q);
            spot = spot(integer(q, "spot_id"));
        } catch (Refused refused) {
            send(exchange, httpStatus(refused.code), "text/plain", refused.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        ZonedDateTime start = ZonedDateTime.now(ZoneId.of(spot.get("timezone").getAsString())).truncatedTo(ChronoUnit.HOURS)
                .minusHours("forecast".equals(q.get("type")) ? 0 : hours);
        BufferedImage image = new BufferedImage(3 + 21 * hours, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(image, Color.WHITE);
        for (int i = 0; i < hours; i++) {
            double kts = hour(spot, modelsAt(spot).get(0), start.plusHours(i))[0];
            int bar = (int) Math.min(110, kts / 35 * 110);
            g.setColor(kts < 12 ? new Color(0x43A047) : kts < 20 ? new Color(0xFB8C00) : new Color(0xE53935));
            g.fillRect(3 + i * 21, 115 - bar, 17, bar);
        }
        g.dispose();
        png(exchange, image);
    }

    /* ---------------- tiles and pages ---------------- */

    /**
     * The tile layers: the base maps, one per map type, and the imagery drawn over them (radar,
     * clouds, sea-surface temperature), half transparent.
     */
    private static final Map<String, Color> TILE_LAYERS = Map.of(
            "street", new Color(0xAAD3DF), "satellite", new Color(0x2E4A3A), "terrain", new Color(0xD8C8A0),
            "radar", new Color(0x8000C853, true), "clouds", new Color(0x80FFFFFF, true), "sst", new Color(0x80FF5722, true));

    /**
     * A tile of a layer, /tiles/[layer/]z/x/y.png (no layer: the street map), for any tile that
     * exists: the layer's colour, its border and its name and z/x/y.
     */
    private void tile(HttpExchange exchange, String path) throws IOException {
        List<String> parts = new ArrayList<>(Arrays.asList(path.substring("/tiles/".length()).replace(".png", "").split("/")));
        String layer = parts.size() == 4 ? parts.remove(0) : "street";
        try {
            int z = Integer.parseInt(parts.get(0));
            int x = Integer.parseInt(parts.get(1));
            int y = Integer.parseInt(parts.get(2));
            if (!TILE_LAYERS.containsKey(layer) || parts.size() != 3 || z < 0 || z > 19 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) {
                throw new NumberFormatException();
            }
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = canvas(image, TILE_LAYERS.get(layer));
            g.setColor(new Color(0x607D8B));
            g.drawRect(0, 0, 255, 255);
            g.drawString(layer + " " + z + "/" + x + "/" + y, 8, 20);
            g.dispose();
            png(exchange, image);
        } catch (RuntimeException e) {
            send(exchange, 404, "text/plain", "No such tile".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The web pages: the complete report of a spot (by id, or nearest to lat/lon), the track of
     * a storm (by id: its name, class and wind), a pro forecast (by id: its name, region and
     * issue; for members whose level has feature 21) and the plain pages.
     * Buttons talk to the app through alert("command,args"), as CalvaRixChromeClient reads them.
     */
    private void page(HttpExchange exchange, String path, Map<String, String> q) throws IOException {
        String[] parts = path.substring("/pages/".length()).split("/");
        String name = parts[parts.length - 1];
        int code = 200;
        String body;
        try {
            switch (name) {
                case "complete-report": {
                    JsonObject spot = q.containsKey("id") ? spot(integer(q, "id")) : nearestSpot(q);
                    JsonObject s = spotJson(spot, sessions.get(q.get("wf_token")), q, null);
                    int level = q.containsKey("member_level") ? (int) number(q, "member_level", 1000) : 0;
                    body = html(escape(s.get("name").getAsString()), "<p>" + escape(s.get("wind_desc").getAsString())
                            + ", gusts " + s.get("wind_speed_gust").getAsDouble() + "</p>"
                            + "<button onclick=\"alert('detailclicked," + s.get("spot_id").getAsInt() + "')\">Details</button>"
                            + (level < spot.get("min_level").getAsInt() ? "<button onclick=\"alert('membership-required')\">Upgrade</button>" : ""));
                    break;
                }
                case "storm-track": {
                    JsonObject storm = storm(q.getOrDefault("storm_id", ""));
                    double kts = storm.get("max_wind_kts").getAsDouble();
                    String unit = unit(q, "units_wind", "kph");
                    body = html("Storm " + escape(storm.get("name").getAsString()), "<p>" + stormClass(kts) + ", "
                            + Math.round(kts * windFactor(unit)) + " " + windLabel(unit) + "</p>");
                    break;
                }
                case "pro-forecast": {
                    JsonObject account = sessions.get(q.get("wf_token"));
                    if (account == null || !hasFeature(level(account), "21")) {
                        code = 403;
                        body = html("Membership required", "<button onclick=\"alert('membership-required')\">Upgrade</button>");
                    } else {
                        JsonObject forecast = proForecast(integer(q, "pro_forecast_id"));
                        body = html(escape(forecast.get("name").getAsString()), "<p>" + escape(forecast.get("region").getAsString())
                                + ", issued " + issued(forecast) + "</p><p>For " + escape(account.get("username").getAsString()) + "</p>");
                    }
                    break;
                }
                case "feedback": case "faq": case "terms": case "privacy": case "disclaimer":
                    body = html(name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1), "");
                    break;
                default:
                    throw new Refused(5, "No such page");
            }
        } catch (Refused refused) {
            code = httpStatus(refused.code);
            body = html("Not available", "<p>" + escape(refused.getMessage()) + "</p>");
        }
        send(exchange, code, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
