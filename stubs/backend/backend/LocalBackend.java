/*
 * The local backend: a stand-in for the app's servers, an HTTP server on 127.0.0.1 (a port chosen
 * at start) with in-memory data. Paths are /<service>/<path> as ApiClient sends them; answers are
 * the envelope {"status", "message", "data"} with the status codes the app checks (100 = done).
 * Each part of the app registers its paths from its own *Routes class.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalBackend {

    /** One request: its path groups, query, JSON body, raw body and the user its token names. */
    public static class Req {
        public String method;
        public Matcher path;
        public Map<String, String> query = new LinkedHashMap<>();
        public JSONObject body = new JSONObject();
        public byte[] raw;
        public User user;

        public String q(String name) {
            return query.get(name);
        }

        public int qInt(String name, int defValue) {
            String value = query.get(name);
            return value == null || value.isEmpty() ? defValue : Integer.parseInt(value);
        }
    }

    public interface Handler {
        /** Returns an {@link #ok}/{@link #status} envelope, a String sent as a web page, or any other object sent as JSON. */
        Object handle(Req req) throws Exception;
    }

    public static class User {
        public String uid;
        public String token;
        public String nick;
        public String portrait = "";
        public JSONObject extra = new JSONObject();
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;
        final boolean needsUser;

        Route(String method, String regex, Handler handler, boolean needsUser) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
            this.needsUser = needsUser;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    public final Map<String, User> usersByToken = new LinkedHashMap<>();
    public final Map<String, User> usersByUid = new LinkedHashMap<>();
    /** Every request seen, as "METHOD /service/path". */
    public final List<String> log = new ArrayList<>();
    private HttpServer server;
    private int nextUid = 10001;

    public LocalBackend() {
        UserRoutes.register(this);
        DeviceRoutes.register(this);
        PlantRoutes.register(this);
        PostRoutes.register(this);
        SocialRoutes.register(this);
    }

    /** A path for logged-in users only (answers 401 without a known token). */
    public void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler, true));
    }

    /** A path open without a token. */
    public void open(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler, false));
    }

    public static JSONObject status(int status, String message, Object data) {
        JSONObject envelope = new JSONObject();
        envelope.put("status", status);
        envelope.put("message", message);
        envelope.put("data", data);
        return envelope;
    }

    public static JSONObject ok(Object data) {
        return status(100, "ok", data);
    }

    public synchronized User createUser(String nick) {
        User user = new User();
        user.uid = String.valueOf(nextUid++);
        user.token = "token-" + user.uid + "-" + System.nanoTime();
        user.nick = nick;
        user.extra.put("accounts", new com.alibaba.fastjson.JSONArray());
        user.extra.put("groups", new com.alibaba.fastjson.JSONArray());
        usersByToken.put(user.token, user);
        usersByUid.put(user.uid, user);
        return user;
    }

    public synchronized void newToken(User user) {
        usersByToken.remove(user.token);
        user.token = "token-" + user.uid + "-" + System.nanoTime();
        usersByToken.put(user.token, user);
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Object answer;
        int code = 200;
        try {
            answer = dispatch(exchange);
        } catch (Exception e) {
            code = 500;
            answer = status(500, String.valueOf(e), null);
        }
        if (answer == null) {
            code = 404;
            answer = status(404, "no such path", null);
        }
        byte[] bytes = (answer instanceof byte[]) ? (byte[]) answer : (answer instanceof String ? (String) answer
                : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", (answer instanceof String ? "text/html" : "application/json")
                + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Object dispatch(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        log.add(method + " /" + path);
        Req req = new Req();
        req.method = method;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                req.query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        req.raw = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (req.raw.length > 0 && contentType != null && contentType.contains("json")) {
            JSONObject body = JSON.parseObject(new String(req.raw, StandardCharsets.UTF_8));
            if (body != null) {
                req.body = body;
            }
        }
        String token = exchange.getRequestHeaders().getFirst("token");
        req.user = token == null ? null : usersByToken.get(token);
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (route.method.equals(method) && matcher.matches()) {
                if (route.needsUser && req.user == null) {
                    return status(401, "not logged in", null);
                }
                req.path = matcher;
                return route.handler.handle(req);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
