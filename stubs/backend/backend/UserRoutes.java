package backend;

import static backend.LocalBackend.ok;
import static backend.LocalBackend.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The local backend's sign-in and user paths: a sign-in identity (type + openid) logs its linked
 * user in; Xiaomi identities get an account at once, a WeChat one not yet linked is answered 101
 * with an "oosperm" that auth/bind links to the user logged in, or auth/create makes an account of.
 */
public final class UserRoutes {

    private static final Map<LocalBackend, UserRoutes> ROUTES = new WeakHashMap<>();

    private final LocalBackend backend;
    private final Map<String, LocalBackend.User> linked = new HashMap<>();
    private final Map<String, JSONObject> pending = new HashMap<>();
    private final Set<String> signedToday = new HashSet<>();
    private final Set<String> multiRewarded = new HashSet<>();
    private final Map<String, JSONArray> readings = new HashMap<>();

    private UserRoutes(LocalBackend backend) {
        this.backend = backend;
    }

    static void register(LocalBackend backend) {
        UserRoutes routes = new UserRoutes(backend);
        ROUTES.put(backend, routes);
        backend.open("POST", "auth/token", routes::login);
        backend.route("POST", "auth/bind", routes::bind);
        backend.open("POST", "auth/create", routes::create);
        backend.route("DELETE", "auth/token", req -> {
            backend.usersByToken.remove(req.user.token);
            backend.usersByUid.remove(req.user.uid);
            routes.linked.values().removeIf(user -> user == req.user);
            return ok(null);
        });
        backend.route("GET", "user/user", routes::info);
        backend.route("PUT", "user/user", routes::rename);
        backend.route("GET", "user/user/attendance", req -> ok(new JSONObject().fluentPut("isSign", routes.signedToday.contains(req.user.uid))));
        backend.route("POST", "user/user/attendance", req -> routes.signedToday.add(req.user.uid)
                ? ok(routes.award(req.user, 10, 5)) : status(303, "already signed in", null));
        backend.route("POST", "game/game/multi_accounts", req -> ok(routes.multiRewarded.add(req.user.uid)
                && req.user.extra.getJSONArray("accounts").size() > 1 ? routes.award(req.user, 20, 10) : routes.award(req.user, 0, 0)));
        backend.route("GET", "device/plant/(\\d+)/data/month", req -> {
            JSONArray month = new JSONArray();
            for (Object reading : routes.readings.getOrDefault(req.path.group(1), new JSONArray())) {
                if (((JSONObject) reading).getString("ts").startsWith(req.q("date"))) {
                    month.add(reading);
                }
            }
            return ok(month);
        });
        backend.route("GET", "user/user/groups", req -> ok(req.user.extra.getJSONArray("groups")));
    }

    /** Stores a sensor reading of a plant (ts in the backend's UTC form) for the data export. */
    public static synchronized void addReading(LocalBackend backend, String tid, JSONObject reading) {
        ROUTES.get(backend).readings.computeIfAbsent(tid, t -> new JSONArray()).add(reading);
    }

    private JSONObject login(LocalBackend.Req req) {
        String identity = req.body.getString("type") + ":" + req.body.getString("openid");
        LocalBackend.User user = linked.get(identity);
        if (user != null) {
            backend.newToken(user);
            return ok(session(user, false));
        }
        if ("weichat".equals(req.body.getString("type"))) {
            String oosperm = "oos-" + identity;
            pending.put(oosperm, req.body);
            return status(101, "not linked", new JSONObject().fluentPut("nick", req.body.getString("nick"))
                    .fluentPut("oosperm", oosperm).fluentPut("portrait", req.body.getString("portrait")));
        }
        return ok(session(newUser(identity, req.body), true));
    }

    private JSONObject bind(LocalBackend.Req req) {
        JSONObject identity = pending.remove(req.body.getString("oosperm"));
        if (identity == null) {
            return status(301, "expired", null);
        }
        for (Object account : req.user.extra.getJSONArray("accounts")) {
            if ("weichat".equals(((JSONObject) account).getString("type"))) {
                pending.put(req.body.getString("oosperm"), identity);
                return status(302, "already linked", null);
            }
        }
        link(req.user, identity);
        return ok(session(req.user, false));
    }

    private JSONObject create(LocalBackend.Req req) {
        JSONObject identity = pending.remove(req.body.getString("oosperm"));
        if (identity == null) {
            return status(301, "expired", null);
        }
        return ok(session(newUser(identity.getString("type") + ":" + identity.getString("openid"), identity), true));
    }

    private LocalBackend.User newUser(String identity, JSONObject body) {
        LocalBackend.User user = backend.createUser(body.getString("nick") + "_" + backend.usersByUid.size());
        user.portrait = body.getString("portrait");
        user.extra.put("thirdNick", body.getString("nick"));
        link(user, body);
        return user;
    }

    private void link(LocalBackend.User user, JSONObject identity) {
        linked.put(identity.getString("type") + ":" + identity.getString("openid"), user);
        user.extra.getJSONArray("accounts").add(new JSONObject().fluentPut("type", identity.getString("type")).fluentPut("nick", identity.getString("nick")));
    }

    private JSONObject session(LocalBackend.User user, boolean created) {
        return new JSONObject().fluentPut("uid", user.uid).fluentPut("token", user.token).fluentPut("is_create", created)
                .fluentPut("is_modify_nick", created).fluentPut("third_nick", user.extra.getString("thirdNick"));
    }

    private JSONObject info(LocalBackend.Req req) {
        LocalBackend.User user = backend.usersByUid.get(req.q("target"));
        if (user == null) {
            return status(301, "no such user", null);
        }
        return ok(new JSONObject().fluentPut("accounts", user.extra.getJSONArray("accounts"))
                .fluentPut("basic", new JSONObject().fluentPut("nick", user.nick).fluentPut("portrait", user.portrait))
                .fluentPut("jeton", new JSONObject().fluentPut("coin", user.extra.getIntValue("coin")).fluentPut("exp", user.extra.getIntValue("exp"))));
    }

    private JSONObject rename(LocalBackend.Req req) {
        String nick = req.body.getString("new_nick");
        for (LocalBackend.User other : backend.usersByUid.values()) {
            if (other != req.user && other.nick.equals(nick)) {
                return status(302, "nick taken", null);
            }
        }
        req.user.nick = nick;
        backend.newToken(req.user);
        return ok(new JSONObject().fluentPut("token", req.user.token));
    }

    private JSONObject award(LocalBackend.User user, int exp, int coin) {
        user.extra.put("exp", user.extra.getIntValue("exp") + exp);
        user.extra.put("coin", user.extra.getIntValue("coin") + coin);
        return new JSONObject().fluentPut("exp", exp).fluentPut("coin", coin);
    }
}
