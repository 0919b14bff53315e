package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The local backend's device paths: the user's devices (list, one, unbind), history uploads, the
 * growth diary of a device's plant, the readings' warning texts and help pages, the plant limits and
 * the newest app and firmware versions. Devices are kept with the plants (PlantRoutes), their owners here.
 */
public final class DeviceRoutes {

    static final class State {
        final Map<String, String> owners = new HashMap<>();
        final List<JSONObject> uploads = new ArrayList<>();
        final Map<String, List<JSONObject>> diaries = new HashMap<>();
        final Map<String, JSONObject> versions = new HashMap<>();
        int nextDiaryId = 1;
        String uploadAnswer;
    }

    private static final Map<LocalBackend, State> STATES = new WeakHashMap<>();
    private static final JSONObject SCRIPT = new JSONObject();
    /** The help pages that the reading dialogs open (web/faq/<topic>): a title and an advice each. */
    private static final Map<String, String[]> FAQ = new HashMap<>();

    static {
        script("soil_moist", "土壤太湿了，水分请保持在%d%%以下", "土壤太干了，水分请保持在%d%%以上", "水分刚刚好");
        script("light_lux", "光照太强了，请保持在%dlux以下", "光照不足，请保持在%dlux以上", "光照刚刚好");
        script("temp", "温度太高了，请保持在%d度以下", "温度太低了，请保持在%d度以上", "温度刚刚好");
        script("soil_ec", "肥力过高，请保持在%dus/cm以下", "肥力不足，请保持在%dus/cm以上", "肥力刚刚好");
        FAQ.put("faqWater", new String[]{"水分", "土壤太干时一次浇透，太湿时停止浇水，放到通风处。"});
        FAQ.put("faqLight", new String[]{"光照", "光照不足时移到明亮处，太强时避开正午的直射阳光。"});
        FAQ.put("faqTemp", new String[]{"温度", "温度太高时移到阴凉通风处，太低时移到室内温暖处。"});
        FAQ.put("faqEc", new String[]{"肥力", "肥力不足时薄肥勤施，过高时用清水浇透，冲淡土中的肥料。"});
    }

    private DeviceRoutes() {
    }

    private static void script(String key, String over, String below, String suit) {
        SCRIPT.put("over_" + key, over);
        SCRIPT.put("below_" + key, below);
        SCRIPT.put("suit_" + key, suit);
    }

    static synchronized State state(LocalBackend backend) {
        return STATES.computeIfAbsent(backend, b -> {
            State state = new State();
            version(state, "software", 10164, "3.6.0");
            version(state, "hhcc.plantmonitor.v1", 1, "1.0.0");
            version(state, "hhcc.bleflowerpot.v2", 1, "1.0.0");
            return state;
        });
    }

    private static void version(State state, String key, int code, String name) {
        JSONObject version = new JSONObject();
        version.put("version_code", code);
        version.put("version_name", name);
        version.put("description", name);
        state.versions.put(key, version);
    }

    /** The limits of a plant of the plant base (its "parameter"). */
    static JSONObject parameter(int pid) {
        JSONObject parameter = new JSONObject();
        int[] limits = pid == 1003 ? new int[]{40, 7, 80000, 3000, 40, 5, 1500, 100}
                : new int[]{60, 15, 30000, 800, 32, 10, 2000, 350};
        String[] keys = {"max_soil_moist", "min_soil_moist", "max_light_lux", "min_light_lux", "max_temp", "min_temp",
                "max_soil_ec", "min_soil_ec"};
        for (int i = 0; i < keys.length; i++) {
            parameter.put(keys[i], limits[i]);
        }
        return parameter;
    }

    static void register(LocalBackend backend) {
        backend.open("GET", "pkb/script", req -> LocalBackend.ok(SCRIPT));
        backend.open("GET", "web/faq/(\\w+)", req -> {
            String[] page = FAQ.get(req.path.group(1));
            return page == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + page[0] + "</title></head><body><h1>"
                    + page[0] + "</h1><p>" + page[1] + "</p></body></html>";
        });
        backend.open("GET", "app/version", req -> {
            JSONObject version = state(backend).versions.get(
                    "hardware".equals(req.q("type")) ? req.q("model") : "software");
            return version == null ? LocalBackend.status(301, "no version", null) : LocalBackend.ok(version);
        });
        backend.route("GET", "ble/device", req -> {
            JSONArray mine = new JSONArray();
            for (JSONObject device : PlantRoutes.state(backend).devices.values()) {
                if (req.user.uid.equals(owner(backend, device))) {
                    mine.add(device);
                }
            }
            return LocalBackend.ok(mine);
        });
        backend.route("GET", "ble/device/([^/]+)", req -> {
            JSONObject device = PlantRoutes.state(backend).devices.get(req.path.group(1));
            return device == null ? LocalBackend.status(301, "no such device", null) : LocalBackend.ok(device);
        });
        backend.route("DELETE", "ble/device/([^/]+)", req -> {
            JSONObject device = PlantRoutes.state(backend).devices.get(req.path.group(1));
            if (device == null || !req.user.uid.equals(owner(backend, device))) {
                return LocalBackend.status(301, "no such device", null);
            }
            JSONObject plant = device.getJSONObject("plant");
            if (plant != null) {
                plant.put("isBind", false);
                plant.put("did", "");
            }
            PlantRoutes.state(backend).devices.remove(req.path.group(1));
            state(backend).owners.remove(req.path.group(1));
            return LocalBackend.ok(null);
        });
        backend.route("POST", "ble/device/([^/]+)/history_v2", req -> {
            if (!PlantRoutes.state(backend).devices.containsKey(req.path.group(1))) {
                return LocalBackend.status(301, "no such device", null);
            }
            JSONObject upload = new JSONObject(req.body);
            upload.put("mac", req.path.group(1));
            state(backend).uploads.add(upload);
            String answer = state(backend).uploadAnswer;
            return answer != null ? answer.getBytes(StandardCharsets.UTF_8) : LocalBackend.ok(null);
        });
        backend.route("GET", "ble/plant/(\\d+)/diary", req -> {
            List<JSONObject> all = state(backend).diaries.get(req.path.group(1));
            JSONArray page = new JSONArray();
            boolean after = req.q("diaryId") == null || req.q("diaryId").isEmpty();
            for (int i = all == null ? -1 : all.size() - 1; i >= 0 && page.size() < req.qInt("limit", 10); i--) {
                if (after) {
                    page.add(all.get(i));
                }
                after = after || all.get(i).getString("diaryId").equals(req.q("diaryId"));
            }
            return page.isEmpty() ? LocalBackend.status(301, "no more", null) : LocalBackend.ok(page);
        });
    }

    private static String owner(LocalBackend backend, JSONObject device) {
        String owner = state(backend).owners.get(device.getString("mac"));
        JSONObject plant = device.getJSONObject("plant");
        return owner != null || plant == null ? owner : PlantRoutes.state(backend).owners.get(plant.getString("tid"));
    }

    /** Binds a new device (no plant yet) to the user. */
    public static synchronized JSONObject addDevice(LocalBackend backend, LocalBackend.User user, String mac,
                                                    String model, String name) {
        JSONObject device = new JSONObject();
        device.put("mac", mac);
        device.put("model", model);
        device.put("name", name);
        PlantRoutes.state(backend).devices.put(mac, device);
        state(backend).owners.put(mac, user.uid);
        return device;
    }

    /** Writes an entry into a plant's growth diary (the newest comes first). */
    public static synchronized JSONObject addDiary(LocalBackend backend, String tid, String content) {
        JSONObject diary = new JSONObject();
        State state = state(backend);
        diary.put("diaryId", String.valueOf(state.nextDiaryId++));
        diary.put("content", content);
        diary.put("ctime", String.valueOf(System.currentTimeMillis()));
        state.diaries.computeIfAbsent(tid, t -> new ArrayList<>()).add(diary);
        return diary;
    }

    /** Publishes a newer firmware for a device model ("software" for the app). */
    public static synchronized void setVersion(LocalBackend backend, String model, int code, String name) {
        version(state(backend), model, code, name);
    }

    /** Makes history uploads answer this raw text instead of the envelope. */
    public static synchronized void answerUploadsWith(LocalBackend backend, String raw) {
        state(backend).uploadAnswer = raw;
    }

    /** The history uploads received, oldest first. */
    public static synchronized List<JSONObject> uploads(LocalBackend backend) {
        return state(backend).uploads;
    }
}
