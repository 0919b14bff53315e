package com.dallelin.flowercare.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.blesdk.HhccBleClient;
import com.dallelin.blesdk.SimulatedDevice;
import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.MainlandMainActivity;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.device.CheckUpdateActivity;
import com.dallelin.flowercare.activitys.device.EditPlantInfoActivity;
import com.dallelin.flowercare.activitys.devicesetting.FlowerCareSettingsActivity;
import com.dallelin.flowercare.activitys.home.FlowerCareActivity;
import com.dallelin.flowercare.activitys.home.FlowerPotActivity;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.entity.BindDevicesEntity;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.view.dialog.ListDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import backend.DeviceRoutes;
import backend.LocalBackend;
import backend.PlantRoutes;

public class DeviceTest extends AppTestBase {

    private static final String MAC = "C4:7C:8D:00:00:01";
    private LocalBackend.User ann;
    private SimulatedDevice sensor;
    private JSONObject device;

    @Before
    public void setUp() {
        HhccBleClient.reset();
        AppConfig.dayStartHour = 0;
        AppConfig.nightStartHour = 24;
        ann = login("ann");
        sensor = HhccBleClient.getInstance().device(MAC);
        sensor.setReadings(500, 10, 235, 400);
    }

    private Intent screen(Class<?> cls, String model, int mode) {
        device = DeviceRoutes.addDevice(backend, ann, MAC, model, "dev");
        PlantRoutes.addPlant(backend, ann, 1001, "Greeny", device);
        AppConfig.mac = MAC;
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("mode", mode)
                .putExtra("BindDevicesEntity", JsonUtils.parseObject(device.toJSONString(), BindDevicesEntity.class));
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        waitFor(() -> sensor.connected);
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String tip(Activity a, int id) {
        return ((TextView) ((ViewGroup) a.findViewById(id)).getChildAt(3)).getText().toString();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void sensorFromDevicePageShowsReadingsAndReconnects() throws Exception {
        screen(FlowerCareActivity.class, "hhcc.plantmonitor.v1", 0);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainlandMainActivity main = Robolectric.buildActivity(MainlandMainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.device_lv_devices);
        waitFor(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FlowerCareActivity.class.getName(), started.getComponent().getClassName());
        FlowerCareActivity care = open(FlowerCareActivity.class, started);
        waitFor(() -> "偏低".equals(tip(care, R.id.home_fsv_water)) && "正常".equals(tip(care, R.id.home_fsv_ec)));
        assertEquals("Greeny", text(care, R.id.home_tv_plant_alias));
        assertEquals("偏低", tip(care, R.id.home_fsv_light));
        care.findViewById(R.id.home_fsv_temp).performClick();
        assertEquals("23.5", dialogText(R.id.confirm_tv_value));
        ShadowDialog.getLatestDialog().dismiss();
        AppConfig.dayStartHour = 24;
        care.findViewById(R.id.home_fsv_light).performClick();
        assertEquals(care.getString(R.string.activity_home_state_message_night), dialogText(R.id.confirm_tv_message));

        sensor.drop();
        View retry = care.findViewById(R.id.home_btn_retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        sensor.reachable = true;
        retry.performClick();
        waitFor(() -> sensor.connected && care.findViewById(R.id.home_rl_connection_mask).getVisibility() == View.GONE);
    }

    @Test
    public void potShowsReadingsAndGetsItsLimits() throws Exception {
        Intent intent = screen(FlowerPotActivity.class, "hhcc.bleflowerpot.v2", 90001);
        BindDevicesEntity pot = (BindDevicesEntity) intent.getSerializableExtra("BindDevicesEntity");
        pot.setDisturbance(java.util.Arrays.asList(3600, 7200));
        FlowerPotActivity activity = open(FlowerPotActivity.class, intent.putExtra("BindDevicesEntity", pot));
        waitFor(() -> sensor.threshold != null && sensor.lightDisturb != null);
        assertEquals("10", text(activity, R.id.home_hov_water));
        assertEquals("400", text(activity, R.id.home_hov_ec));
        assertArrayEquals(new byte[]{15, 60, 94, 1, (byte) 208, 7}, java.util.Arrays.copyOfRange(sensor.threshold, 14, 20));
        assertEquals(3600, sensor.lightDisturb[1]);
        assertEquals(7200, sensor.lightDisturb[2]);
    }

    @Test
    public void historyUploadEndsOnABadAnswerAndSucceedsOnRetry() throws Exception {
        sensor.historyHeader = "h1";
        sensor.history = "r1,r2";
        sensor.rtc = 99;
        DeviceRoutes.answerUploadsWith(backend, "<html>");
        FlowerCareActivity care = open(FlowerCareActivity.class, screen(FlowerCareActivity.class, "hhcc.plantmonitor.v1", 90001));
        waitFor(() -> "faild".equals(sensor.syncResult));
        assertEquals(care.getString(R.string.activity_home_history_data_sync_fail), text(care, R.id.home_tv_history_upload_tip_msg));

        DeviceRoutes.answerUploadsWith(backend, null);
        care.findViewById(R.id.home_fl_history_upload_tip).performClick();
        waitFor(() -> "success".equals(sensor.syncResult));
        JSONObject upload = DeviceRoutes.uploads(backend).get(1);
        assertEquals("r1,r2", upload.getString("history"));
        assertEquals(99, upload.getLongValue("rtc"));
        assertEquals("h1", upload.getString("header"));
    }

    @Test
    public void lowBatteryWarnsAndNewFirmwareOpensTheUpdateScreen() throws Exception {
        sensor.battery = 5;
        DeviceRoutes.setVersion(backend, "hhcc.plantmonitor.v1", 2, "1.1.0");
        FlowerCareActivity care = open(FlowerCareActivity.class, screen(FlowerCareActivity.class, "hhcc.plantmonitor.v1", 90001));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        boolean warned = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            warned |= d instanceof com.dallelin.flowercare.view.dialog.LowPowerDialog;
        }
        assertTrue(warned);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(care).peekNextStartedActivityForResult() != null);
        IntentForResult next = shadowOf(care).getNextStartedActivityForResult();
        assertEquals(CheckUpdateActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(2011, next.requestCode);
    }

    @Test
    public void viewOnlyModeShowsTheWatchButtonAndSyncsNothing() throws Exception {
        Intent intent = screen(FlowerCareActivity.class, "hhcc.plantmonitor.v1", 90000);
        login("bob");
        sensor.history = "r1";
        sensor.historyHeader = "h1";
        intent.removeExtra("BindDevicesEntity");
        FlowerCareActivity care = open(FlowerCareActivity.class, intent);
        waitFor(() -> "Greeny".equals(text(care, R.id.title_bar_title)));
        assertEquals(View.VISIBLE, care.findViewById(R.id.home_btn_watch).getVisibility());
        assertEquals(View.GONE, care.findViewById(R.id.title_bar_more).getVisibility());
        assertEquals(0, ((ViewGroup) care.findViewById(R.id.home_ll_fragment)).getChildCount());
        assertNull(sensor.syncResult);
    }

    @Test
    public void menuOpensPlantEditorAndSettingsWhichUnbind() throws Exception {
        FlowerCareActivity care = open(FlowerCareActivity.class, screen(FlowerCareActivity.class, "hhcc.plantmonitor.v1", 90001));
        for (int item = 0; item < 2; item++) {
            care.findViewById(R.id.title_bar_more).performClick();
            ListDialog menu = (ListDialog) ShadowDialog.getLatestDialog();
            ((ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(item).performClick();
        }
        IntentForResult settings = shadowOf(care).getNextStartedActivityForResult();
        assertEquals(FlowerCareSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        IntentForResult edit = shadowOf(care).getNextStartedActivityForResult();
        assertEquals(EditPlantInfoActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(MAC, ((BindDevicesEntity) edit.intent.getSerializableExtra("bindDevicesEntity")).getMac());

        FlowerCareSettingsActivity screen = Robolectric.buildActivity(FlowerCareSettingsActivity.class, settings.intent).setup().get();
        screen.findViewById(R.id.device_settings_btn_unbind).performClick();
        waitFor(screen::isFinishing);
        assertEquals(104, shadowOf(screen).getResultCode());
        assertFalse(PlantRoutes.plant(backend, device.getJSONObject("plant").getString("tid")).getBooleanValue("isBind"));
        shadowOf(care).receiveResult(settings.intent, 104, null);
        assertTrue(care.isFinishing());
        assertEquals(104, shadowOf(care).getResultCode());
    }

    @Test
    public void diaryLoadsForThePlantAndFallsBackToTheCache() throws Exception {
        Intent intent = screen(FlowerCareActivity.class, "hhcc.plantmonitor.v1", 90001);
        String tid = device.getJSONObject("plant").getString("tid");
        DeviceRoutes.addDiary(backend, tid, "sprouted");
        DeviceRoutes.addDiary(backend, tid, "first leaf");
        FlowerCareActivity care = open(FlowerCareActivity.class, intent);
        RecyclerView diary = care.findViewById(R.id.growthdiary_rlv_diary);
        waitFor(() -> diary.getChildCount() == 2);
        assertEquals("first leaf", text(care, R.id.item_growth_diary_tv_content));

        AppConfig.baseUrl = "http://127.0.0.1:1";
        care.findViewById(R.id.growthdiary_iv_create).performClick();
        shadowOf(care).receiveResult(shadowOf(care).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor(() -> diary.getChildCount() == 2);
    }
}
