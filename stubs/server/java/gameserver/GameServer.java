/*
 * Serves the game's HTTP calls and socket.io transaction events from in-memory state built on
 * data.json. handle() parses the form or query parameters, records the request, then applies any
 * drop or fail counters before route() matches the path and hands it to a handler that answers
 * {success, result} or {success false, errorcode}. Logging in creates the user under game ID + "/"
 * + provider-ID and issues a token. authenticated() checks that token for the score, device and
 * challenge calls, and authorizeSocket() checks it when a socket connects. On the socket, "query"
 * stores a transaction ID on the client, and "consume" empties the user's goods only when the same
 * ID comes back. Handlers read and change users and counters while holding the server's lock.
 */
package gameserver;

import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the game's servers (the real ones are not rebuilt), for tests and examples: an
 * in-memory imitation of the Fuel API, CDN, challenge, dynamics and analytics HTTP endpoints
 * (JDK HttpServer) and of the socket.io transaction server (netty-socketio). Both listen on
 * 127.0.0.1 only. Answers are computed from the requests and from /gameserver/data.json; every
 * request is logged to System.out and kept (see requests()).
 */
public final class GameServer {
    private static final String HOST = "127.0.0.1";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final JSONObject data;
    private final HttpServer http;
    private final SocketIOServer transactions;
    private final String base;
    private final int transactionPort;
    private final List<Request> requests = new ArrayList<>();
    /** Users by game ID + "/" + user ID. */
    private final Map<String, User> users = new HashMap<>();
    /** Requests whose path ends so, still to be answered 503. */
    private final Map<String, Integer> failing = new HashMap<>();
    /** Requests whose path ends so, still to be closed with no answer. */
    private final Map<String, Integer> dropping = new HashMap<>();

    /** One request as received: HTTP, or a socket.io event (method "SIO", path = event name). */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String body;

        Request(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + (params.isEmpty() && !body.isEmpty() ? " " + body : "");
        }
    }

    /** What the server keeps per user of a game. */
    private static final class User {
        final String id;
        final String type;
        final long createdAt = System.currentTimeMillis() / 1000;
        final Set<String> tokens = new HashSet<>();
        final List<Map<String, String>> scores = new ArrayList<>();
        final List<Object> goods;
        String analyticsId = UUID.randomUUID().toString();
        Map<String, String> push = new HashMap<>();
        String deviceId;

        User(String id, String type, List<Object> goods) {
            this.id = id;
            this.type = type;
            this.goods = goods;
        }

        String newToken() {
            byte[] bytes = new byte[20];
            RANDOM.nextBytes(bytes);
            String token = HexFormat.of().formatHex(bytes);
            tokens.add(token);
            return token;
        }
    }

    private GameServer(JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 0), 0);
        http.createContext("/", this::handle);
        base = "http://" + HOST + ":" + http.getAddress().getPort();

        Configuration config = new Configuration();
        config.setHostname(HOST);
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            transactionPort = probe.getLocalPort();
        }
        config.setPort(transactionPort);
        config.setAuthorizationListener(this::authorizeSocket);
        transactions = new SocketIOServer(config);
        transactions.addEventListener("query", Object.class, (client, payload, ack) -> onQuery(client, payload));
        transactions.addEventListener("consume", Object.class, (client, payload, ack) -> onConsume(client, payload));
        transactions.addEventListener("end", Object.class, (client, payload, ack) -> {
            record(new Request("SIO", "end", stringMap(payload), json(payload)));
            client.disconnect();
        });
    }

    /** Starts both servers with the data of /gameserver/data.json. */
    public static GameServer start() throws Exception {
        try (InputStream in = GameServer.class.getResourceAsStream("/gameserver/data.json")) {
            if (in == null) {
                throw new IOException("/gameserver/data.json is not on the classpath");
            }
            GameServer server = new GameServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            server.http.start();
            server.transactions.start();
            return server;
        }
    }

    public void stop() {
        http.stop(0);
        transactions.stop();
    }

    public String onlineSdkUrl() { return base + "/sdk"; }
    public String fuelApiUrl() { return base + "/api"; }
    public String tournamentApiUrl() { return base + "/tournament"; }
    public String challengeApiUrl() { return base + "/challenge"; }
    public String cdnApiUrl() { return base + "/cdn"; }
    public String dynamicsApiUrl() { return base + "/dynamics"; }
    public String analyticsApiUrl() { return base + "/analytics"; }
    public String transactionApiUrl() { return "http://" + HOST + ":" + transactionPort; }

    /** The live data of data.json; changes show in later answers. */
    public JSONObject data() {
        return data;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Fails the next count requests whose path ends with pathEnd: HTTP ones answer 503, as an
     * overloaded server; a socket.io "consume" answers success false.
     */
    public synchronized void failRequests(String pathEnd, int count) {
        failing.put(pathEnd, count);
    }

    /** Closes the next count HTTP requests whose path ends with pathEnd with no answer, as a lost connection. */
    public synchronized void dropRequests(String pathEnd, int count) {
        dropping.put(pathEnd, count);
    }

    private synchronized boolean fails(Map<String, Integer> counts, String path) {
        String failed = counts.keySet().stream().filter(path::endsWith).findFirst().orElse(null);
        return failed != null && counts.merge(failed, -1, Integer::sum) >= 0;
    }

    /** Every token handed out so far stops being valid. */
    public synchronized void expireTokens() {
        for (User user : users.values()) {
            user.tokens.clear();
        }
    }

    private void record(Request request) {
        System.out.println("GameServer: " + request);
        synchronized (requests) {
            requests.add(request);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> params = new LinkedHashMap<>();
            if (method.equals("GET")) {
                parseForm(exchange.getRequestURI().getRawQuery(), params);
            } else if (method.equals("POST") && !contentType.startsWith("application/json")) {
                parseForm(body, params);
            }
            Request request = new Request(method, exchange.getRequestURI().getPath(), params, body);
            record(request);
            if (fails(dropping, request.path)) {
                return;
            }
            Object answer;
            int status = 200;
            try {
                synchronized (this) {
                    if (fails(failing, request.path)) {
                        status = 503;
                        answer = error("UNAVAILABLE");
                    } else {
                        answer = route(request);
                    }
                }
                if (answer == null) {
                    status = 404;
                    answer = error("NOT_FOUND");
                }
            } catch (JSONException | RuntimeException exception) {
                exception.printStackTrace();
                status = 500;
                answer = error("SERVER_ERROR");
            }
            byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    answer instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    /** The answer (a JSONObject, or the bytes of an image), or null when nothing is there. */
    private Object route(Request r) throws JSONException {
        String[] g;
        if ((g = match(r, "POST", "/api/games/?")) != null) {
            return renewToken(r.params);
        }
        if ((g = match(r, "GET", "/cdn/img/([\\w.-]+\\.png)")) != null) {
            return image(g[0]);
        }
        if ((g = match(r, "POST", "/analytics/?")) != null) {
            return parse(r.body) instanceof JSONObject ? new JSONObject().put("success", true) : error("INVALID_EVENT");
        }
        String gid = r.path.replaceFirst("^/[^/]+/games/([^/]+)/.*$", "$1");
        JSONObject game = data.getJSONObject("games").optJSONObject(gid);
        Object answer = null;
        if ((g = match(r, "POST", "/api/games/([^/]+)/login")) != null) {
            answer = game == null ? null : login(gid, game, r.params);
        } else if ((g = match(r, "GET", "/cdn/games/([^/]+)/dynamic_information")) != null) {
            answer = game == null ? null : dynamicInformation(game, r.params.get("checksum"));
        } else if ((g = match(r, "GET", "/cdn/games/([^/]+)/tournaments/presence")) != null) {
            answer = game == null ? null : tournaments(game);
        } else if ((g = match(r, "POST", "/challenge/games/([^/]+)/groups/count/?")) != null) {
            answer = game == null ? null : challengeCounts(gid, game, r.params);
        } else if ((g = match(r, "POST", "/api/games/([^/]+)/matches/([^/]+)/submit_score")) != null) {
            answer = game == null ? null : submitScore(gid, g[1], r.params);
        } else if ((g = match(r, "POST", "/api/games/([^/]+)/users/([^/]+)/devices")) != null) {
            answer = game == null ? null : devices(gid, g[1], r.params);
        } else if ((g = match(r, "POST", "/dynamics/games/([^/]+)/users/([^/]+)/dynamics")) != null) {
            answer = game == null ? null : dynamics(game, r.body);
        } else {
            return null;
        }
        return answer == null ? error("INVALID_GAME") : answer;
    }

    private JSONObject login(String gid, JSONObject game, Map<String, String> p) throws JSONException {
        if (!game.getString("secret").equals(p.get("secret"))) {
            return error("INVALID_SECRET");
        }
        Object login = parse(p.get("login"));
        Object pushInfo = p.containsKey("pushInfo") ? parse(p.get("pushInfo")) : new JSONObject();
        if (!(login instanceof JSONObject) || !(pushInfo instanceof JSONObject)) {
            return error("INVALID_LOGIN");
        }
        String provider = ((JSONObject) login).optString("provider");
        String id = provider.equals("harvest") ? p.getOrDefault("deviceID", "") : ((JSONObject) login).optString("id");
        if (provider.isEmpty() || id.isEmpty()) {
            return error("INVALID_LOGIN");
        }
        String userId = provider + "-" + id;
        @SuppressWarnings("unchecked")
        List<Object> goods = (List<Object>) plain(game.optJSONArray("goods") != null ? game.optJSONArray("goods") : new JSONArray());
        User user = users.computeIfAbsent(gid + "/" + userId, key -> new User(userId, provider, goods));
        if (p.get("analyticsID") != null && !p.get("analyticsID").isEmpty()) {
            user.analyticsId = p.get("analyticsID");
        }
        if (((JSONObject) pushInfo).length() > 0) {
            user.push = stringMap(plain(pushInfo));
        }
        JSONObject properties = new JSONObject().put("cohort", String.valueOf((char) ('A' + Math.floorMod(userId.hashCode(), 4))));
        JSONObject userJson = new JSONObject()
                .put("id", userId)
                .put("analyticsId", user.analyticsId)
                .put("userType", provider)
                .put("createdAt", String.valueOf(user.createdAt))
                .put("countryCode", game.optString("countryCode", "unknown"))
                .put("analyticsProperties", properties);
        return ok(new JSONObject().put("playerToken", user.newToken()).put("user", userJson));
    }

    private JSONObject renewToken(Map<String, String> p) throws JSONException {
        String gid = String.valueOf(p.get("gid"));
        JSONObject game = data.getJSONObject("games").optJSONObject(gid);
        if (game == null) {
            return error("INVALID_GAME");
        }
        if (!game.getString("secret").equals(p.get("secret"))) {
            return error("INVALID_SECRET");
        }
        User user = users.get(gid + "/" + p.get("pid"));
        return user == null ? error("INVALID_USER") : ok(new JSONObject().put("token", user.newToken()));
    }

    /** The user the auth params name, when their token is valid; else null. */
    private User authenticated(String gid, Map<String, String> p) {
        User user = users.get(gid + "/" + p.get("authuser"));
        return user != null && gid.equals(p.get("authgame")) && user.tokens.contains(p.get("authtoken")) ? user : null;
    }

    private JSONObject dynamicInformation(JSONObject game, String checksum) throws JSONException {
        JSONObject dynamicData = (JSONObject) withBase(game.optJSONObject("dynamicData") != null ? game.getJSONObject("dynamicData") : new JSONObject());
        String current;
        try {
            current = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                    .digest(dynamicData.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
        JSONObject result = new JSONObject().put("checksum", current);
        return ok(current.equals(checksum) ? result : result.put("data", dynamicData));
    }

    private JSONObject tournaments(JSONObject game) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONArray list = game.optJSONArray("tournaments") != null ? game.getJSONArray("tournaments") : new JSONArray();
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject tournament = (JSONObject) withBase(list.getJSONObject(i));
            for (String[] field : new String[][] {{"startIn", "startDate"}, {"endIn", "endDate"}}) {
                if (tournament.has(field[0])) {
                    tournament.put(field[1], String.valueOf(now + tournament.getLong(field[0])));
                    tournament.remove(field[0]);
                }
            }
            result.put(tournament);
        }
        return ok(result);
    }

    private JSONObject challengeCounts(String gid, JSONObject game, Map<String, String> p) throws JSONException {
        if (authenticated(gid, p) == null) {
            return error("INVALID_TOKEN");
        }
        Object glist = parse(p.get("glist"));
        if (!(glist instanceof JSONArray) || !(parse(p.get("filter")) instanceof JSONObject)) {
            return error("INVALID_PARAMS");
        }
        JSONObject counts = game.optJSONObject("challengeCounts") != null ? game.getJSONObject("challengeCounts") : new JSONObject();
        JSONArray result = new JSONArray();
        for (int i = 0; i < ((JSONArray) glist).length(); i++) {
            JSONArray groups = counts.optJSONArray(((JSONArray) glist).optString(i));
            for (int j = 0; groups != null && j < groups.length(); j++) {
                result.put(new JSONObject().put("count", groups.getInt(j)));
            }
        }
        return ok(result);
    }

    private JSONObject submitScore(String gid, String matchId, Map<String, String> p) throws JSONException {
        User user = authenticated(gid, p);
        if (user == null) {
            return error("INVALID_TOKEN");
        }
        if (!matchId.equals(p.get("matchID")) || p.get("score") == null) {
            return error("INVALID_MATCH");
        }
        user.scores.add(new LinkedHashMap<>(p));
        return ok(new JSONObject().put("matchID", matchId).put("score", p.get("score")));
    }

    private JSONObject devices(String gid, String userId, Map<String, String> p) throws JSONException {
        User user = authenticated(gid, p);
        if (user == null) {
            return error("INVALID_TOKEN");
        }
        if (!user.id.equals(userId)) {
            return error("INVALID_USER");
        }
        if (p.get("device_id") == null || p.get("device_id").isEmpty()) {
            return error("INVALID_DEVICE");
        }
        user.deviceId = p.get("device_id");
        user.push = new HashMap<>();
        if (p.get("push_token") != null) {
            for (String key : new String[] {"push_token", "push_provider", "push_version"}) {
                if (p.get(key) != null) {
                    user.push.put(key, p.get(key));
                }
            }
        }
        return ok(new JSONObject());
    }

    /** gameData: the default game data overlaid by every rule whose conditions all hold. */
    private JSONObject dynamics(JSONObject game, String body) throws JSONException {
        Object posted = parse(body);
        if (!(posted instanceof JSONObject)) {
            return error("INVALID_CONDITIONS");
        }
        JSONObject conditions = ((JSONObject) posted).optJSONObject("userConditions");
        JSONObject autos = ((JSONObject) posted).optJSONObject("userConditionsAutos");
        JSONObject values = game.optJSONObject("userValues") != null ? game.getJSONObject("userValues") : new JSONObject();
        JSONObject gameData = new JSONObject();
        List<JSONObject> layers = new ArrayList<>();
        layers.add(values.optJSONObject("gameData"));
        JSONArray rules = values.optJSONArray("rules") != null ? values.getJSONArray("rules") : new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            JSONObject wanted = rule.optJSONObject("conditions") != null ? rule.getJSONObject("conditions") : new JSONObject();
            boolean holds = true;
            for (Iterator<String> keys = wanted.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = String.valueOf(wanted.get(key));
                holds &= hasValue(conditions, key, value) || hasValue(autos, key, value);
            }
            if (holds) {
                layers.add(rule.optJSONObject("gameData"));
            }
        }
        for (JSONObject layer : layers) {
            for (Iterator<String> keys = layer == null ? Collections.emptyIterator() : layer.keys(); keys.hasNext(); ) {
                String key = keys.next();
                gameData.put(key, withBase(layer.get(key)));
            }
        }
        Object fuelData = withBase(values.optJSONObject("fuelData") != null ? values.getJSONObject("fuelData") : new JSONObject());
        return ok(new JSONObject().put("fuelData", fuelData).put("gameData", gameData));
    }

    private static boolean hasValue(JSONObject posted, String key, String value) {
        return posted != null && posted.has(key) && String.valueOf(posted.opt(key)).equals(value);
    }

    private byte[] image(String name) {
        try (InputStream in = GameServer.class.getResourceAsStream("/gameserver/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    // ---- socket.io transaction server ----

    private AuthorizationResult authorizeSocket(HandshakeData handshake) {
        Map<String, String> params = new LinkedHashMap<>();
        handshake.getUrlParams().forEach((key, values) -> params.put(key, values.isEmpty() ? "" : values.get(0)));
        record(new Request("SIO", "connect", params, ""));
        synchronized (this) {
            String gid = params.get("authgame");
            boolean valid = gid != null && authenticated(gid, params) != null;
            return valid ? AuthorizationResult.SUCCESSFUL_AUTHORIZATION : AuthorizationResult.FAILED_AUTHORIZATION;
        }
    }

    /** The user the client authenticated as when it connected. */
    private User user(SocketIOClient client) {
        HandshakeData handshake = client.getHandshakeData();
        return users.get(handshake.getSingleUrlParam("authgame") + "/" + handshake.getSingleUrlParam("authuser"));
    }

    private void onQuery(SocketIOClient client, Object payload) {
        record(new Request("SIO", "query", stringMap(payload), json(payload)));
        Map<String, Object> result = new LinkedHashMap<>();
        synchronized (this) {
            User user = user(client);
            boolean goods = user != null && "goods".equals(stringMap(payload).get("currency"));
            if (goods) {
                String transactionId = UUID.randomUUID().toString();
                client.set("transactionId", transactionId);
                result.put("transactionId", transactionId);
                result.put("goods", new ArrayList<>(user.goods));
            }
            client.sendEvent("goods", map("success", goods, "result", result));
        }
    }

    private void onConsume(SocketIOClient client, Object payload) {
        record(new Request("SIO", "consume", stringMap(payload), json(payload)));
        String transactionId = stringMap(payload).get("transactionId");
        synchronized (this) {
            User user = user(client);
            boolean open = !fails(failing, "consume") && user != null && "goods".equals(stringMap(payload).get("currency"))
                    && transactionId != null && transactionId.equals(client.get("transactionId"));
            if (open) {
                user.goods.clear();
                client.del("transactionId");
            }
            client.sendEvent("consume", map("success", open, "result", map("transactionId", transactionId)));
        }
    }

    // ---- helpers ----

    private static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("success", true).put("result", result);
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("success", false).put("errorcode", code);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String[] match(Request r, String method, String regex) {
        Matcher m = Pattern.compile(regex).matcher(r.path);
        if (!r.method.equals(method) || !m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = m.group(i + 1);
        }
        return groups;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** The JSON value of text (JSONObject, JSONArray, ...), or null when it is not JSON. */
    private static Object parse(String text) {
        try {
            return text == null ? null : new JSONTokener(text).nextValue();
        } catch (JSONException exception) {
            return null;
        }
    }

    /** A copy of a JSON value with "{base}" in its strings replaced by the HTTP base URL. */
    private Object withBase(Object value) throws JSONException {
        if (value instanceof String) {
            return ((String) value).replace("{base}", base);
        } else if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, withBase(((JSONObject) value).get(key)));
            }
            return copy;
        } else if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                copy.put(withBase(((JSONArray) value).get(i)));
            }
            return copy;
        }
        return value;
    }

    /** A JSON value as plain Maps and Lists (what netty-socketio can send), deeply copied. */
    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).opt(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(plain(((JSONArray) value).opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** The entries of a map payload with their values as text; empty for anything else. */
    private static Map<String, String> stringMap(Object payload) {
        Map<String, String> map = new LinkedHashMap<>();
        if (payload instanceof Map) {
            ((Map<?, ?>) payload).forEach((key, value) -> map.put(String.valueOf(key), value == null ? null : String.valueOf(value)));
        }
        return map;
    }

    private static String json(Object payload) {
        return payload instanceof Map ? new JSONObject((Map<?, ?>) payload).toString()
                : payload == null ? "" : String.valueOf(payload);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
