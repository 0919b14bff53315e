/*
 * Runs the plant screens end to end under Robolectric against the local backend: adding a plant by
 * scanning a generated QR picture or by name search, renaming, changing the photo, switching the
 * bound plant, showing care and encyclopedia data, and posting a diary entry. Activities are built
 * from the intents other activities recorded, and results are passed back with receiveResult,
 * because Robolectric starts nothing itself. scan() feeds the camera through CameraFrames, and
 * started() advances the main looper until a start is recorded. editor() seeds a user, device and
 * plant in the backend and in the AppConfig statics before opening the plant editor.
 */
package com.dallelin.flowercare.plant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.*;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.device.*;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.entity.*;
import com.dallelin.flowercare.MainlandMainActivity;
import com.dallelin.flowercare.utils.DeviceCacheUtils;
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

import java.io.*;
import java.time.Duration;
import java.util.Map;

import backend.DeviceRoutes;
import backend.LocalBackend;
import backend.PlantRoutes;

/**
 * Native graphics mode makes Bitmap calls such as setPixel run on real Android graphics code.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlantTest extends AppTestBase {

    /**
     * The tests append a plant id such as 1001 to this prefix, or a path such as 12/ that the
     * scanner must refuse.
     */
    private static final String URL = "http://plantdb.plants.example/intro/";
    private LocalBackend.User user;
    private JSONObject plant;

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Polls until the activity has recorded a start for result, advancing the main looper 200 ms
     * per check. The peek leaves the start queued; the final get removes and returns it.
     */
    private IntentForResult started(Activity a) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(a).peekNextStartedActivityForResult() != null;
        });
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /**
     * Draws qr black on white in a 200 x 200 picture and makes it the camera frame; a null qr
     * leaves the frame blank. A null intent only swaps the frame of a scanner that is already
     * open, and then returns null.
     */
    private AddFlowerActivity scan(Intent intent, String qr) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // -1 as an int is 0xFFFFFFFF, so every pixel becomes opaque white.
        bitmap.eraseColor(-1);
        BitMatrix m = qr == null ? null : new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 200, 200);
        // Visits all 40000 = 200 x 200 cells with x = i % 200 and y = i / 200, so i = 201 paints
        // (1, 1) when that module is set. The m != null check skips the loop for a blank frame.
        for (int i = 0; m != null && i < 40000; i++) if (m.get(i % 200, i / 200)) bitmap.setPixel(i % 200, i / 200, 0xFF000000);
        CameraFrames.setPicture(bitmap);
        if (intent == null) return null;
        AddFlowerActivity scan = open(AddFlowerActivity.class, intent);
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        // The fake surface holder does not call its callbacks itself, so surfaceCreated is called
        // by hand on every callback the activity registered.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(preview.getHolder());
        return scan;
    }

    /**
     * Waits until the plant name is shown, so the screen's data has loaded, then presses finish
     * and returns the result intent it set.
     */
    private Intent finishAdd(Intent intent) throws Exception {
        FinishAddFlowerActivity add = open(FinishAddFlowerActivity.class, intent);
        waitFor(() -> !text(add, R.id.finish_add_tv_name).isEmpty());
        click(add, R.id.finish_add_bt_finish);
        waitFor(add::isFinishing);
        return shadowOf(add).getResultIntent();
    }

    /**
     * Creates a device and plant 1001 for a fresh login and points AppConfig.mac and
     * AppConfig.plantId at them. It then opens the editor with the device JSON reparsed as a
     * BindDevicesEntity. Each call replaces the user and plant fields.
     */
    private EditPlantInfoActivity editor() {
        user = login("ann");
        JSONObject device = DeviceRoutes.addDevice(backend, user, "C4:7C:8D:00:00:01", "hhcc.plantmonitor.v1", "Flower care");
        plant = PlantRoutes.addPlant(backend, user, 1001, "小绿", device);
        AppConfig.mac = device.getString("mac");
        AppConfig.plantId = plant.getString("tid");
        return open(EditPlantInfoActivity.class, new Intent().putExtra("bindDevicesEntity",
                JsonUtils.parseObject(device.toJSONString(), BindDevicesEntity.class)));
    }

    /**
     * Sets the alias and leaves with back, which must save and finish the editor with the latest
     * dialog closed. Returns the entity the editor set as its result.
     */
    private BindDevicesEntity renamed(EditPlantInfoActivity edit, String alias) throws Exception {
        ((EditText) edit.findViewById(R.id.editplantinfo_et_plant_alias)).setText(alias);
        edit.onBackPressed();
        waitFor(edit::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return result(edit);
    }

    private static BindDevicesEntity result(Activity a) {
        return (BindDevicesEntity) shadowOf(a).getResultIntent().getSerializableExtra("newBindDevicesEntity");
    }

    @Test
    public void scanAddsAPlantToThePlantPage() throws Exception {
        login("ann");
        MainlandMainActivity host = open(MainlandMainActivity.class, new Intent());
        click(host, R.id.tab_tv_plant);
        ListView list = host.findViewById(R.id.plant_lv_plants);
        // The empty view must show first, so the later count of 1 can only come from the scan.
        waitFor(() -> host.findViewById(R.id.plant_tv_empty).isShown());
        click(host, R.id.plant_bt_add);
        IntentForResult add = shadowOf(host).getNextStartedActivityForResult();
        AddFlowerActivity scan = scan(add.intent, URL + "1001");
        // The id 1001 in the scanned code reaches the finish screen as the plantId extra.
        IntentForResult finish = started(scan);
        assertEquals(1001, finish.intent.getExtras().getSerializable("plantId"));
        // Results go back in the order they would arrive: first the finish screen's result to the
        // scanner, then the scanner's result code to the main activity, whose list must then
        // reload.
        shadowOf(scan).receiveResult(finish.intent, Activity.RESULT_OK, finishAdd(finish.intent));
        shadowOf(host).receiveResult(add.intent, shadowOf(scan).getResultCode(), null);
        waitFor(() -> list.getCount() == 1);
        assertEquals("绿萝", ((Map<?, ?>) list.getItemAtPosition(0)).get("alias"));
    }

    @Test
    public void noCodeOrAnotherCodeKeepsScanning() throws Exception {
        login("ann");
        AddFlowerActivity scan = scan(new Intent(), null);
        // Two seconds of frames with no code must not start anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(scan).peekNextStartedActivityForResult());
        // Swaps the running scanner's frame for a code with the right prefix but no plant id; it
        // must give the error toast and start nothing.
        scan(null, URL + "12/");
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return "非植物二维码".equals(ShadowToast.getTextOfLatestToast());
        });
        assertNull(shadowOf(scan).peekNextStartedActivityForResult());
        // A valid code after the refused one still opens the finish screen, so scanning kept
        // going.
        scan(null, URL + "1002");
        assertEquals(1002, started(scan).intent.getExtras().getSerializable("plantId"));
    }

    @Test
    public void searchAddsAPlantByName() throws Exception {
        login("ann");
        AddFlowerActivity scan = scan(new Intent(), null);
        click(scan, R.id.addflower_bt_hand_add);
        SearchPlantActivity search = open(SearchPlantActivity.class, shadowOf(scan).getNextStartedActivityForResult().intent);
        ((EditText) search.findViewById(R.id.search_plant_et_name)).setText("茉莉");
        click(search, R.id.search_plant_bt_search);
        ListView results = search.findViewById(R.id.search_plant_lv_result);
        waitFor(() -> results.getCount() == 1);
        shadowOf(results).performItemClick(0);
        finishAdd(shadowOf(search).getNextStartedActivityForResult().intent);
        // The add is checked on the backend: the record under id 5001 now references plant 1002.
        assertEquals("1002", PlantRoutes.plant(backend, "5001").getString("pid"));
    }

    @Test
    public void renameAndEmptyAliasFallsBackToPlantName() throws Exception {
        EditPlantInfoActivity edit = editor();
        assertEquals("我的小绿", text(edit, R.id.title_bar_title));
        // A main activity opened beside the editor lists the same plant, so the rename can be seen
        // reaching its list.
        ListView plants = open(MainlandMainActivity.class, new Intent()).findViewById(R.id.plant_lv_plants);
        waitFor(() -> plants.getCount() == 1);
        assertEquals("新名字", renamed(edit, "新名字").getPlant().getAlias());
        waitFor(() -> "新名字".equals(((Map<?, ?>) plants.getItemAtPosition(0)).get("alias")));
        // editor() runs before renamed(), so the user and plant fields now point at a second
        // device and plant. A whitespace-only alias still yields an entity with a MAC, and the
        // backend alias falls back to the value plant 1001 showed in the scan test.
        assertNotNull(renamed(editor(), "  ").getMac());
        assertEquals("绿萝", plant.getString("alias"));
    }

    @Test
    public void photoEmptyPickAndSwitchPlant() throws Exception {
        EditPlantInfoActivity edit = editor();
        click(edit, R.id.editplantinfo_iv_plant_photo);
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Choosing the menu entry at index 1 must start a picker for a result; its intent is
        // reused for every pick below.
        menu.onItemSelected(menu, new android.view.View(edit), 1, "", false);
        IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // An OK result with no data comes first; the file and content picks that follow go on the
        // same request.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, null);
        // A one-byte file in the cache directory is returned as a file URI, and its upload must
        // fill the plant's urlv2.
        File file = new File(edit.getCacheDir(), "plant.png");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> !plant.getString("urlv2").isEmpty());
        String first = plant.getString("urlv2");
        Uri gallery = Uri.parse("content://com.example.gallery/images/7");
        // A content URI is served by the shadow content resolver with a different byte, and the
        // URL must change from the first one.
        shadowOf(edit.getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(new byte[]{2}));
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gallery));
        waitFor(() -> !first.equals(plant.getString("urlv2")));
        // A second plant with no device becomes the one entry on the switch screen. Picking it
        // must make the editor return it and leave the first plant unbound.
        String other = PlantRoutes.addPlant(backend, user, 1002, "茉莉", null).getString("tid");
        click(edit, R.id.editplantinfo_bt_switch_plant);
        IntentForResult open = shadowOf(edit).getNextStartedActivityForResult();
        SwitchPlantActivity sw = open(SwitchPlantActivity.class, open.intent);
        ListView plants = sw.findViewById(R.id.switch_plant_lv_plants);
        waitFor(() -> plants.getCount() == 1);
        shadowOf(plants).performItemClick(0);
        waitFor(sw::isFinishing);
        shadowOf(edit).receiveResult(open.intent, shadowOf(sw).getResultCode(), shadowOf(sw).getResultIntent());
        assertEquals(other, result(edit).getPlant().getTid());
        assertFalse(plant.getBooleanValue("isBind"));
    }

    @Test
    public void daysCareBaseInfoAndEncyclopedia() throws Exception {
        // A plant entry with empty maintenance data is cached before the editor opens.
        SinglePlantEntity info = JsonUtils.parseObject("{display_pid:'a',basic:{category:'b',floral_language:'c'},maintenance:{}}",
                SinglePlantEntity.class);
        DeviceCacheUtils.getDataKeeperDevice(org.robolectric.RuntimeEnvironment.getApplication(), "cache").put("plantInfoBaseDataEntity", info);
        // With growthDays at 0, the day counter must read 1.
        AppConfig.growthDays = 0;
        EditPlantInfoActivity edit = editor();
        waitFor(() -> "80".equals(text(edit, R.id.editplantinfo_tv_plant_care)));
        assertEquals("1", text(edit, R.id.editplantinfo_tv_plant_day));
        assertEquals(4, ((ListView) edit.findViewById(R.id.editplantinfo_mylv_baseinfo)).getCount());
        click(edit, R.id.editplantinfo_tv_all_plant_info);
        PlantBaseInfoActivity page = open(PlantBaseInfoActivity.class, shadowOf(edit).getNextStartedActivity());
        // The full page lists 5 base and 5 maintenance rows, against the editor's 4 base rows.
        assertEquals(5, ((ListView) page.findViewById(R.id.plantbaseinfo_mylv_baseinfo)).getCount());
        assertEquals(5, ((ListView) page.findViewById(R.id.plantbaseinfo_mylv_maintenance)).getCount());
        info.getBasic().setBrief("多肉植物的统称");
        // Reopened with the entity as an extra, the page must show the brief set above as its
        // introduction.
        page = open(PlantBaseInfoActivity.class, new Intent().putExtra("plantInfoBaseDataEntity", info));
        assertEquals("多肉植物的统称", text(page, R.id.plantbaseinfo_tv_introduction));
    }

    @Test
    public void writeADiaryEntry() throws Exception {
        // A plant with no alias and no device is enough; only its tid goes into AppConfig.plantId.
        AppConfig.plantId = PlantRoutes.addPlant(backend, login("ann"), 1001, null, null).getString("tid");
        GrowthDairyPostActivity post = open(GrowthDairyPostActivity.class, new Intent());
        // Posting empty content shows a toast and keeps the screen open. With text, the screen
        // finishes with RESULT_OK.
        click(post, R.id.title_bar_more);
        assertEquals("还没有写内容", ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.growth_dairy_post_et_content)).setText("发芽了");
        click(post, R.id.title_bar_more);
        waitFor(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
    }
}
