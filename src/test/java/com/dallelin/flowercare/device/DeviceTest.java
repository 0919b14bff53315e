/*
 * Robolectric tests for the plant sensor and flower pot screens, run against a simulated BLE
 * device and the local backend. setUp resets the BLE client, makes every hour count as day, signs
 * in and primes the sensor with readings and history. screen() then registers a device and plant
 * on the backend and builds the launch intent, and open() starts the screen and waits for the
 * sensor link. The tests cover readings and their dialogs, limits written to a pot, link loss and
 * retry, and history upload. They also cover low battery with a firmware update, view-only access,
 * the menu with unbinding, and the growth diary.
 */
package com.dallelin.flowercare.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.blesdk.HhccBleClient;
import com.dallelin.blesdk.SimulatedDevice;
import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.MainlandMainActivity;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.WebViewActivity;
import com.dallelin.flowercare.activitys.device.*;
import com.dallelin.flowercare.activitys.devicesetting.FlowerCareSettingsActivity;
import com.dallelin.flowercare.activitys.home.*;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.entity.BindDevicesEntity;
import com.dallelin.flowercare.utils.DeviceCacheUtils;
import com.dallelin.flowercare.view.dialog.LowPowerDialog;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import backend.*;

public class DeviceTest extends AppTestBase {

    private static final String MAC = "C4:7C:8D:00:00:01";
    private static final String CARE = "hhcc.plantmonitor.v1";
    private LocalBackend.User ann;
    /**
     * The simulated sensor at MAC, shared with the screens through the BLE client.
     */
    private SimulatedDevice sensor;
    /**
     * The device JSON last registered by screen(); later tests read its plant id from it.
     */
    private JSONObject device;

    @Before
    public void setUp() {
        // Clears simulated devices and state left by an earlier test.
        HhccBleClient.reset();
        // A day window from hour 0 to 24 makes every hour day, so light readings show; one test
        // moves the start to 24 to force night.
        AppConfig.dayStartHour = 0;
        AppConfig.nightStartHour = 24;
        ann = login("ann");
        sensor = HhccBleClient.getInstance().device(MAC);
        // The temperature is in tenths: 235 shows as "23.5". Water 10 reads as low, and EC 400 as
        // normal.
        sensor.setReadings(500, 10, 235, 400);
        sensor.historyHeader = "h1";
        // The history header and records end up in the upload checked in historyUpload.
        sensor.history = "r1,r2";
    }

    /**
     * Registers a device of the given model with a plant on the backend and points AppConfig at
     * its MAC. It then builds an intent with the mode and the device parsed into a
     * BindDevicesEntity. It overwrites the device field on every call.
     */
    private Intent screen(Class<?> cls, String model, int mode) {
        device = DeviceRoutes.addDevice(backend, ann, MAC, model, "dev");
        PlantRoutes.addPlant(backend, ann, 1001, "Greeny", device);
        AppConfig.mac = MAC;
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("mode", mode)
                .putExtra("BindDevicesEntity", JsonUtils.parseObject(device.toJSONString(), BindDevicesEntity.class));
    }

    /**
     * Waits for the link, so the sensor must be reachable; tests that start unreachable build the
     * screen directly instead.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        waitFor(() -> sensor.connected);
        return activity;
    }

    private FlowerCareActivity care(int mode) throws Exception {
        return open(FlowerCareActivity.class, screen(FlowerCareActivity.class, CARE, mode));
    }

    private static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((Dialog) in).findViewById(id);
        // A field view that is a group holds its text in child 3; other views must themselves be
        // TextViews, or the cast fails.
        return ((TextView) (v instanceof TextView ? v : ((ViewGroup) v).getChildAt(3))).getText().toString();
    }

    @Test
    public void sensorFromDevicePage() throws Exception {
        screen(FlowerCareActivity.class, CARE, 0);
        MainlandMainActivity main = Robolectric.buildActivity(MainlandMainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.device_lv_devices);
        waitFor(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        // A tap on the device first asks for location permission with request code 9.
        assertEquals(9, shadowOf(main).getLastRequestedPermission().requestCode);
        // Grant result 0 is PERMISSION_GRANTED, which lets the screen open the sensor page.
        main.onRequestPermissionsResult(9, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        FlowerCareActivity care = open(FlowerCareActivity.class, shadowOf(main).getNextStartedActivity());
        waitFor(() -> {
            // The readings are set again on each check, so the wait ends only once the screen
            // shows them.
            sensor.setReadings(500, 10, 235, 400);
            return "偏低".equals(text(care, R.id.home_fsv_water)) && "正常".equals(text(care, R.id.home_fsv_ec));
        });
        care.findViewById(R.id.home_fsv_temp).performClick();
        // The temperature dialog shows 235 tenths as "23.5".
        assertEquals("23.5", text(ShadowDialog.getLatestDialog(), R.id.confirm_tv_value));
        ShadowDialog.getLatestDialog().dismiss();
        care.findViewById(R.id.home_fsv_water).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn_right).performClick();
        // The dialog's right button opens the FAQ page in a web view.
        WebViewActivity faq = Robolectric.buildActivity(WebViewActivity.class, shadowOf(care).getNextStartedActivity()).setup().get();
        // Fetches the URL the web view last loaded and reads the whole body in one token.
        String page = new java.util.Scanner(new java.net.URL(shadowOf(faq.webView).getLastLoadedUrl()).openStream(), "UTF-8")
                .useDelimiter("\\A").next();
        assertTrue(page, page.contains("<h1>水分</h1>"));
        // With the day starting at hour 24, no hour counts as day, so the light dialog says there
        // is no light at night.
        AppConfig.dayStartHour = 24;
        care.findViewById(R.id.home_fsv_light).performClick();
        assertEquals("夜间无光照，明天再来看吧", text(ShadowDialog.getLatestDialog(), R.id.confirm_tv_message));

        // Drops the link; the screen should then show its retry button.
        sensor.drop();
        View retry = care.findViewById(R.id.home_btn_retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        sensor.reachable = true;
        retry.performClick();
        // After retry, the link comes back and the connection mask hides.
        waitFor(() -> sensor.connected && care.findViewById(R.id.home_rl_connection_mask).getVisibility() == View.GONE);
    }

    @Test
    public void potGetsLimits() throws Exception {
        Intent intent = screen(FlowerPotActivity.class, "hhcc.bleflowerpot.v2", 90001);
        BindDevicesEntity pot = (BindDevicesEntity) intent.getSerializableExtra("BindDevicesEntity");
        // Two disturbance values; the second, 7200, is expected at index 2 of what the pot
        // receives.
        pot.setDisturbance(Arrays.asList(3600, 7200));
        FlowerPotActivity activity = open(FlowerPotActivity.class, intent.putExtra("BindDevicesEntity", pot));
        // Opening the pot writes both the limits and the light disturbance setting to the sensor.
        waitFor(() -> sensor.threshold != null && sensor.lightDisturb != null);
        assertEquals("10", text(activity, R.id.home_hov_water));
        assertEquals("400", text(activity, R.id.home_hov_ec));
        // Compares bytes 14 to 19 of the written limits.
        assertArrayEquals(new byte[]{15, 60, 94, 1, (byte) 208, 7}, Arrays.copyOfRange(sensor.threshold, 14, 20));
        assertEquals(7200, sensor.lightDisturb[2]);
    }

    @Test
    public void potGetsLimitsOnceTheLinkIsUpAfterThePlant() throws Exception {
        // With the sensor unreachable, the screen cannot use open(), which would wait for a link.
        sensor.reachable = false;
        FlowerPotActivity pot = Robolectric.buildActivity(FlowerPotActivity.class,
                screen(FlowerPotActivity.class, "hhcc.bleflowerpot.v2", 90001)).setup().get();
        // The plant's base data is cached first, before any link exists.
        waitFor(() -> DeviceCacheUtils.getDataKeeperDevice(pot, "cache").get("plantInfoBaseDataEntity") != null);
        sensor.reachable = true;
        pot.findViewById(R.id.home_btn_retry).performClick();
        // Once retry connects, the limits are written using the plant data fetched earlier.
        waitFor(() -> sensor.threshold != null);
    }

    @Test
    public void leavingBeforeAnyReadingCachesNone() throws Exception {
        sensor.reachable = false;
        Intent intent = screen(FlowerCareActivity.class, CARE, 90001);
        // The screen goes through its full lifecycle without ever getting a reading.
        Robolectric.buildActivity(FlowerCareActivity.class, intent).setup().pause().stop().destroy();
        FlowerCareActivity again = Robolectric.buildActivity(FlowerCareActivity.class, intent).create().get();
        // A new screen for the same intent still shows the mask, so no reading was cached.
        assertEquals(View.VISIBLE, again.findViewById(R.id.home_rl_connection_mask).getVisibility());
    }

    @Test
    public void historyUpload() throws Exception {
        sensor.rtc = 99;
        // An HTML body as the upload reply makes the sync fail.
        DeviceRoutes.answerUploadsWith(backend, "<html>");
        FlowerCareActivity care = care(90001);
        waitFor(() -> "faild".equals(sensor.syncResult));
        assertEquals("历史数据同步失败，点击重试", text(care, R.id.home_tv_history_upload_tip_msg));

        // Restores the backend's usual upload reply, so the retry can succeed.
        DeviceRoutes.answerUploadsWith(backend, null);
        care.findViewById(R.id.home_fl_history_upload_tip).performClick();
        waitFor(() -> "success".equals(sensor.syncResult));
        JSONObject upload = DeviceRoutes.uploads(backend).get(1);
        // The second upload carries the sensor's history, its RTC value and its header.
        assertEquals("r1,r2 99 h1", upload.getString("history") + " " + upload.getLongValue("rtc") + " " + upload.getString("header"));
    }

    @Test
    public void batteryAndFirmware() throws Exception {
        // Battery 5 should show the low power dialog, and backend version 2 "1.1.0" should prompt
        // for an update.
        sensor.battery = 5;
        DeviceRoutes.setVersion(backend, CARE, 2, "1.1.0");
        FlowerCareActivity care = care(90001);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LowPowerDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(care).peekNextStartedActivityForResult() != null);
        IntentForResult next = shadowOf(care).getNextStartedActivityForResult();
        // Class name and request code are joined so one assert checks both: update screen, code
        // 2011.
        assertEquals(CheckUpdateActivity.class.getName() + 2011, next.intent.getComponent().getClassName() + next.requestCode);
        CheckUpdateActivity update = Robolectric.buildActivity(CheckUpdateActivity.class, next.intent).setup().get();
        update.findViewById(R.id.check_update_btn_update).performClick();
        waitFor(update::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        // The update wrote the new firmware code and name to the sensor.
        assertEquals("2 1.1.0", sensor.firmwareCode + " " + sensor.firmwareName);
    }

    @Test
    public void viewOnly() throws Exception {
        Intent intent = screen(FlowerCareActivity.class, CARE, 90000);
        // Without the entity and with a second user signed in, the screen shows the plant as a
        // visitor.
        intent.removeExtra("BindDevicesEntity");
        login("bob");
        FlowerCareActivity care = open(FlowerCareActivity.class, intent);
        waitFor(() -> "Greeny".equals(text(care, R.id.title_bar_title)));
        assertEquals(View.VISIBLE, care.findViewById(R.id.home_btn_watch).getVisibility());
        // Visitors get a watch button, no fragments in the fragment area and no history sync.
        assertEquals(0, ((ViewGroup) care.findViewById(R.id.home_ll_fragment)).getChildCount());
        assertNull(sensor.syncResult);
    }

    @Test
    public void menuAndUnbind() throws Exception {
        FlowerCareActivity care = care(90001);
        // Opens the more menu twice, picking item 0 then item 1; each starts a screen for result.
        for (int item = 0; item < 2; item++) {
            care.findViewById(R.id.title_bar_more).performClick();
            View menu = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
            ((ViewGroup) ((ViewGroup) menu).getChildAt(0)).getChildAt(item).performClick();
        }
        // Results come back in the order they were started: item 0 opened settings and item 1
        // opened plant editing.
        IntentForResult settings = shadowOf(care).getNextStartedActivityForResult();
        Intent edit = shadowOf(care).getNextStartedActivityForResult().intent;
        assertEquals(EditPlantInfoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(MAC, ((BindDevicesEntity) edit.getSerializableExtra("bindDevicesEntity")).getMac());

        FlowerCareSettingsActivity screen = Robolectric.buildActivity(FlowerCareSettingsActivity.class, settings.intent).setup().get();
        screen.findViewById(R.id.device_settings_btn_unbind).performClick();
        waitFor(screen::isFinishing);
        // Unbinding finishes settings with result 104 and clears the plant's bind flag on the
        // backend.
        assertEquals(104, shadowOf(screen).getResultCode());
        assertFalse(PlantRoutes.plant(backend, device.getJSONObject("plant").getString("tid")).getBooleanValue("isBind"));
        // Passing 104 back makes the sensor screen finish with the same code.
        shadowOf(care).receiveResult(settings.intent, 104, null);
        assertEquals(104, shadowOf(care).getResultCode());
        assertTrue(care.isFinishing());
    }

    @Test
    public void diary() throws Exception {
        Intent intent = screen(FlowerCareActivity.class, CARE, 90001);
        DeviceRoutes.addDiary(backend, device.getJSONObject("plant").getString("tid"), "sprouted");
        DeviceRoutes.addDiary(backend, device.getJSONObject("plant").getString("tid"), "first leaf");
        FlowerCareActivity care = open(FlowerCareActivity.class, intent);
        RecyclerView diary = care.findViewById(R.id.growthdiary_rlv_diary);
        waitFor(() -> diary.getChildCount() == 2);
        String time = ((TextView) diary.getChildAt(0).findViewById(R.id.item_growth_diary_tv_time)).getText().toString();
        // Diary times show as "yyyy-MM-dd HH:mm".
        assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        // Points the app at a port where nothing listens, so the reload after creating an entry
        // fails and the list keeps 2 rows.
        AppConfig.baseUrl = "http://127.0.0.1:1";
        care.findViewById(R.id.growthdiary_iv_create).performClick();
        shadowOf(care).receiveResult(shadowOf(care).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor(() -> diary.getChildCount() == 2);

        // A device registered without a plant.
        JSONObject bare = DeviceRoutes.addDevice(backend, ann, "C4:7C:8D:00:00:02", CARE, "bare");
        Robolectric.buildActivity(FlowerCareActivity.class, new Intent().putExtra("mode", 90001)
                .putExtra("BindDevicesEntity", JsonUtils.parseObject(bare.toJSONString(), BindDevicesEntity.class))).setup();
        // Opening it leaves the global plant id empty rather than keeping the earlier plant's id.
        assertEquals("", AppConfig.plantId);
    }
}
