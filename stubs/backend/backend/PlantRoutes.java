package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * The local backend's plant paths: the plant base (search, detail), the user's plants (list, add,
 * alias, portrait, care index) and the device each plant is on (switch). A device is the
 * BindDevicesEntity JSON handed to {@link #addPlant}; its "plant" is kept current here.
 */
public final class PlantRoutes {

    static final class State {
        final Map<String, JSONObject> plants = new LinkedHashMap<>();
        final Map<String, String> owners = new HashMap<>();
        final Map<String, JSONObject> devices = new HashMap<>();
        final Map<String, byte[]> portraits = new HashMap<>();
        int nextTid = 5001;
    }

    private static final Map<LocalBackend, State> STATES = new WeakHashMap<>();
    private static final Map<Integer, JSONObject> BASE = new LinkedHashMap<>();

    static {
        base(1001, "绿萝", "天南星科", "所罗门群岛", "绿色", "", "守望幸福",
                "疏松肥沃的腐叶土", "散射光，忌暴晒", "保持盆土湿润", "生长期每月施肥一次", "剪去枯黄的叶片");
        base(1002, "茉莉花", "木犀科", "印度", "白色", "", "忠贞、尊敬",
                "微酸性沙质土", "喜光，每天光照4小时以上", "见干见湿", "花期前施磷钾肥", "花后修剪");
        base(1003, "仙人掌类", "仙人掌科", "美洲", "", "多年生肉质植物的统称，耐旱，茎多刺。", "",
                "", "", "", "", "");
    }

    private PlantRoutes() {
    }

    private static void base(int pid, String name, String category, String origin, String color, String brief,
                             String floral, String soil, String sunlight, String watering, String fertilization,
                             String pruning) {
        JSONObject basic = new JSONObject();
        basic.put("category", category);
        basic.put("origin", origin);
        basic.put("color", color);
        basic.put("brief", brief);
        basic.put("floral_language", floral);
        JSONObject maintenance = new JSONObject();
        maintenance.put("soil", soil);
        maintenance.put("sunlight", sunlight);
        maintenance.put("watering", watering);
        maintenance.put("fertilization", fertilization);
        maintenance.put("pruning", pruning);
        JSONObject plant = new JSONObject();
        plant.put("pid", pid);
        plant.put("display_pid", name);
        plant.put("basic", basic);
        plant.put("maintenance", maintenance);
        plant.put("parameter", DeviceRoutes.parameter(pid));
        BASE.put(pid, plant);
    }

    static synchronized State state(LocalBackend backend) {
        return STATES.computeIfAbsent(backend, b -> new State());
    }

    static void register(LocalBackend backend) {
        backend.open("GET", "pkb/plant/search", req -> {
            JSONArray found = new JSONArray();
            for (JSONObject plant : BASE.values()) {
                if (plant.getString("display_pid").contains(String.valueOf(req.q("name")))) {
                    found.add(plant);
                }
            }
            return LocalBackend.ok(found);
        });
        backend.open("GET", "pkb/plant/detail", req -> {
            JSONObject plant = BASE.get(req.qInt("pid", 0));
            return plant == null ? LocalBackend.status(301, "no such plant", null) : LocalBackend.ok(plant);
        });
        backend.route("GET", "device/plant", req -> {
            // A page of the user's plants: those after the tid given under the empty name, up to "limit".
            JSONArray mine = new JSONArray();
            State state = state(backend);
            String after = req.q("");
            boolean started = after == null || after.isEmpty();
            for (JSONObject plant : state.plants.values()) {
                if (started && req.user.uid.equals(state.owners.get(plant.getString("tid"))) && mine.size() < req.qInt("limit", 30)) {
                    mine.add(plant);
                }
                started |= plant.getString("tid").equals(after);
            }
            return LocalBackend.ok(mine);
        });
        backend.route("POST", "ble/plant", req -> {
            if (!BASE.containsKey(req.body.getIntValue("pid"))) {
                return LocalBackend.status(301, "no such plant", null);
            }
            String mac = req.body.getString("mac");
            JSONObject device = null;
            if (mac != null) {
                device = state(backend).devices.get(mac);
                if (device == null) {
                    device = new JSONObject();
                    device.put("mac", mac);
                }
            }
            JSONObject plant = addPlant(backend, req.user, req.body.getIntValue("pid"), req.body.getString("alias"), device);
            return LocalBackend.ok(device != null ? device : plant);
        });
        backend.route("PATCH", "ble/plant/(\\d+)", req -> {
            JSONObject plant = userPlant(backend, req);
            if (plant == null) {
                return LocalBackend.status(301, "no such plant", null);
            }
            plant.put("alias", req.body.getString("alias"));
            return LocalBackend.ok(deviceOf(backend, plant));
        });
        backend.route("PUT", "ble/plant/(\\d+)/portrait", req -> {
            JSONObject plant = userPlant(backend, req);
            String portrait = req.body.getString("portrait");
            if (plant == null || portrait == null) {
                return LocalBackend.status(301, "no such plant", null);
            }
            State state = state(backend);
            state.portraits.put(plant.getString("tid"), Base64.getMimeDecoder().decode(portrait));
            plant.put("urlv2", backend.baseUrl() + "/ble/plant/" + plant.getString("tid") + "/portrait.jpg?v=" + state.nextTid++);
            JSONObject data = new JSONObject();
            data.put("portrait", plant.getString("urlv2"));
            return LocalBackend.ok(data);
        });
        backend.open("GET", "ble/plant/(\\d+)/portrait.jpg", req -> state(backend).portraits.get(req.path.group(1)));
        backend.route("GET", "ble/plant/(\\d+)/growth", req -> {
            JSONObject plant = userPlant(backend, req);
            if (plant == null) {
                return LocalBackend.status(301, "no such plant", null);
            }
            JSONObject care = new JSONObject();
            care.put("care_v2", plant.getIntValue("care"));
            care.put("care_v4", plant.getIntValue("care"));
            return LocalBackend.ok(care);
        });
        backend.route("POST", "ble/plant/(\\d+)/diary", req -> userPlant(backend, req) == null
                ? LocalBackend.status(301, "no such plant", null)
                : LocalBackend.ok(DeviceRoutes.addDiary(backend, req.path.group(1), req.body.getString("content"))));
        backend.route("PUT", "ble/device/([^/]+)/plant", req -> {
            State state = state(backend);
            JSONObject device = state.devices.get(req.path.group(1));
            String tid = req.body.getString("tid");
            JSONObject plant = state.plants.get(tid);
            if (device == null || plant == null || !req.user.uid.equals(state.owners.get(tid))) {
                return LocalBackend.status(301, "no such plant", null);
            }
            bind(state, plant, device);
            return LocalBackend.ok(device);
        });
    }

    /** Adds a plant of the plant base to the user's plants, on the device when one is given. */
    public static synchronized JSONObject addPlant(LocalBackend backend, LocalBackend.User user, int pid, String alias,
                                                   JSONObject device) {
        State state = state(backend);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject plant = new JSONObject();
        String tid = String.valueOf(state.nextTid++);
        plant.put("tid", tid);
        plant.put("pid", String.valueOf(pid));
        plant.put("display_pid", BASE.get(pid).getString("display_pid"));
        plant.put("alias", alias == null ? BASE.get(pid).getString("display_pid") : alias);
        plant.put("urlv2", "");
        plant.put("ctime", utc.format(new Date()));
        plant.put("care", 80);
        plant.put("isBind", false);
        state.plants.put(tid, plant);
        state.owners.put(tid, user.uid);
        if (device != null) {
            bind(state, plant, device);
        }
        return plant;
    }

    /** The user's plant with that tid (the backend's own copy), or null. */
    public static synchronized JSONObject plant(LocalBackend backend, String tid) {
        return state(backend).plants.get(tid);
    }

    private static void bind(State state, JSONObject plant, JSONObject device) {
        JSONObject old = device.getJSONObject("plant");
        if (old != null) {
            old.put("isBind", false);
            old.put("did", "");
        }
        plant.put("isBind", true);
        plant.put("did", device.getString("mac"));
        plant.put("model", device.getString("model"));
        device.put("plant", plant);
        state.devices.put(device.getString("mac"), device);
    }

    private static JSONObject userPlant(LocalBackend backend, LocalBackend.Req req) {
        String tid = req.path.group(1);
        State state = state(backend);
        return req.user.uid.equals(state.owners.get(tid)) ? state.plants.get(tid) : null;
    }

    private static Object deviceOf(LocalBackend backend, JSONObject plant) {
        JSONObject device = plant.getBooleanValue("isBind") ? state(backend).devices.get(plant.getString("did")) : null;
        if (device != null) {
            return device;
        }
        JSONObject wrapper = new JSONObject();
        wrapper.put("plant", plant);
        return wrapper;
    }
}
