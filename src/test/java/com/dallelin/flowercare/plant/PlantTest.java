package com.dallelin.flowercare.plant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.*;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.device.*;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.entity.BindDevicesEntity;
import com.dallelin.flowercare.entity.SinglePlantEntity;
import com.dallelin.flowercare.fragments.PlantFragment;
import com.dallelin.flowercare.utils.DeviceCacheUtils;
import com.dallelin.flowercare.view.photopicker.PhotoPickerActivity;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.camera.CameraFrames;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.LocalBackend;
import backend.PlantRoutes;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlantTest extends AppTestBase {

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private LocalBackend.User user;
    private JSONObject plant;

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Bitmap picture(String qr) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        BitMatrix m = qr == null ? null : new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 200, 200);
        for (int x = 0; m != null && x < 200; x++)
            for (int y = 0; y < 200; y++) if (m.get(x, y)) bitmap.setPixel(x, y, 0xFF000000);
        return bitmap;
    }

    private AddFlowerActivity startScan(Intent intent, String qr) throws Exception {
        CameraFrames.setPicture(picture(qr));
        AddFlowerActivity scan = open(AddFlowerActivity.class, intent);
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(preview.getHolder());
        return scan;
    }

    private IntentForResult scanned(Activity scan) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(scan).peekNextStartedActivityForResult() != null;
        });
        return shadowOf(scan).getNextStartedActivityForResult();
    }

    private Intent finishAdd(Intent intent) throws Exception {
        FinishAddFlowerActivity add = open(FinishAddFlowerActivity.class, intent);
        waitFor(() -> ((TextView) add.findViewById(R.id.finish_add_tv_name)).length() > 0);
        add.findViewById(R.id.finish_add_bt_finish).performClick();
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        return shadowOf(add).getResultIntent();
    }

    private EditPlantInfoActivity editor() {
        user = login("ann");
        JSONObject device = JSONObject.parseObject("{mac:'C4:7C:8D:00:00:01',model:'hhcc.plantmonitor.v1',name:'Flower care'}");
        plant = PlantRoutes.addPlant(backend, user, 1001, "小绿", device);
        AppConfig.mac = device.getString("mac");
        AppConfig.plantId = plant.getString("tid");
        return open(EditPlantInfoActivity.class, new Intent().putExtra("bindDevicesEntity",
                JsonUtils.parseObject(device.toJSONString(), BindDevicesEntity.class)));
    }

    private BindDevicesEntity renamed(EditPlantInfoActivity edit, String alias) throws Exception {
        ((EditText) edit.findViewById(R.id.editplantinfo_et_plant_alias)).setText(alias);
        edit.onBackPressed();
        waitFor(edit::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return (BindDevicesEntity) shadowOf(edit).getResultIntent().getSerializableExtra("newBindDevicesEntity");
    }

    @Test
    public void scanAQrCodeAddsThePlantToThePlantPage() throws Exception {
        login("ann");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PlantFragment()).commitNow();
        ListView list = host.findViewById(R.id.plant_lv_plants);
        waitFor(() -> host.findViewById(R.id.plant_tv_empty).isShown());
        host.findViewById(R.id.plant_bt_add).performClick();
        IntentForResult add = shadowOf(host).getNextStartedActivityForResult();
        AddFlowerActivity scan = startScan(add.intent, "http://plantdb.plants.example/intro/1001");
        IntentForResult finish = scanned(scan);
        assertEquals(1001, finish.intent.getExtras().getSerializable("plantId"));
        shadowOf(scan).receiveResult(finish.intent, Activity.RESULT_OK, finishAdd(finish.intent));
        assertTrue(scan.isFinishing());
        shadowOf(host).receiveResult(add.intent, shadowOf(scan).getResultCode(), null);
        waitFor(() -> list.getCount() == 1);
        assertEquals("绿萝", ((java.util.Map<?, ?>) list.getItemAtPosition(0)).get("alias"));
    }

    @Test
    public void aPictureWithoutACodeKeepsScanning() throws Exception {
        login("ann");
        AddFlowerActivity scan = startScan(new Intent(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(scan).peekNextStartedActivityForResult());
        assertNull(ShadowToast.getLatestToast());
        CameraFrames.setPicture(picture("http://plantdb.plants.example/intro/1002"));
        assertEquals(1002, scanned(scan).intent.getExtras().getSerializable("plantId"));
    }

    @Test
    public void manualSearchAddsAPlantByName() throws Exception {
        user = login("ann");
        AddFlowerActivity scan = startScan(new Intent(), null);
        scan.findViewById(R.id.addflower_bt_hand_add).performClick();
        SearchPlantActivity search = open(SearchPlantActivity.class, shadowOf(scan).getNextStartedActivityForResult().intent);
        ((EditText) search.findViewById(R.id.search_plant_et_name)).setText("茉莉");
        search.findViewById(R.id.search_plant_bt_search).performClick();
        ListView results = search.findViewById(R.id.search_plant_lv_result);
        waitFor(() -> results.getCount() == 1);
        shadowOf(results).performItemClick(0);
        finishAdd(shadowOf(search).getNextStartedActivityForResult().intent);
        assertEquals("1002", PlantRoutes.plant(backend, "5001").getString("pid"));
    }

    @Test
    public void renameAndAnEmptyAliasFallsBackToThePlantName() throws Exception {
        EditPlantInfoActivity edit = editor();
        assertEquals("我的小绿", ((TextView) edit.findViewById(R.id.title_bar_title)).getText().toString());
        assertEquals("新名字", renamed(edit, "新名字").getPlant().getAlias());
        assertEquals("C4:7C:8D:00:00:01", renamed(editor(), "  ").getMac());
        assertEquals("绿萝", plant.getString("alias"));
    }

    @Test
    public void changeThePhotoAndSurviveAnEmptyPick() throws Exception {
        EditPlantInfoActivity edit = editor();
        edit.findViewById(R.id.editplantinfo_iv_plant_photo).performClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        menu.onItemSelected(menu, new android.view.View(edit), 1, menu.getItems().get(1), false);
        IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals(PhotoPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        File file = new File(edit.getCacheDir(), "plant.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(java.util.Base64.getDecoder().decode(PNG));
        }
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> !plant.getString("urlv2").isEmpty());
    }

    @Test
    public void switchToAnotherPlant() throws Exception {
        EditPlantInfoActivity edit = editor();
        String other = PlantRoutes.addPlant(backend, user, 1002, "茉莉", null).getString("tid");
        edit.findViewById(R.id.editplantinfo_bt_switch_plant).performClick();
        IntentForResult open = shadowOf(edit).getNextStartedActivityForResult();
        SwitchPlantActivity pick = open(SwitchPlantActivity.class, open.intent);
        ListView list = pick.findViewById(R.id.switch_plant_lv_plants);
        waitFor(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        waitFor(pick::isFinishing);
        shadowOf(edit).receiveResult(open.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        BindDevicesEntity device = (BindDevicesEntity) shadowOf(edit).getResultIntent().getSerializableExtra("newBindDevicesEntity");
        assertEquals(other, device.getPlant().getTid());
        assertFalse(plant.getBooleanValue("isBind"));
    }

    @Test
    public void daysCareIndexBaseInfoAndTheEncyclopedia() throws Exception {
        SinglePlantEntity info = JsonUtils.parseObject("{display_pid:'绿萝',basic:{category:'天南星科',origin:'所罗门群岛',"
                + "color:'绿色',floral_language:'守望幸福'},maintenance:{soil:'腐叶土'}}", SinglePlantEntity.class);
        DeviceCacheUtils.getDataKeeperDevice(org.robolectric.RuntimeEnvironment.getApplication(), "cache").put("plantInfoBaseDataEntity", info);
        AppConfig.growthDays = 0;
        EditPlantInfoActivity edit = editor();
        TextView care = edit.findViewById(R.id.editplantinfo_tv_plant_care);
        waitFor(() -> "80".equals(care.getText().toString()));
        assertEquals("1", ((TextView) edit.findViewById(R.id.editplantinfo_tv_plant_day)).getText().toString());
        assertEquals(4, ((ListView) edit.findViewById(R.id.editplantinfo_mylv_baseinfo)).getCount());
        edit.findViewById(R.id.editplantinfo_tv_all_plant_info).performClick();
        PlantBaseInfoActivity page = open(PlantBaseInfoActivity.class, shadowOf(edit).getNextStartedActivity());
        assertEquals(5, ((ListView) page.findViewById(R.id.plantbaseinfo_mylv_baseinfo)).getCount());
        assertEquals(5, ((ListView) page.findViewById(R.id.plantbaseinfo_mylv_maintenance)).getCount());
        info.getBasic().setBrief("多肉植物的统称");
        page = open(PlantBaseInfoActivity.class, new Intent().putExtra("plantInfoBaseDataEntity", info));
        assertEquals("多肉植物的统称", ((TextView) page.findViewById(R.id.plantbaseinfo_tv_introduction)).getText().toString());
    }
}
