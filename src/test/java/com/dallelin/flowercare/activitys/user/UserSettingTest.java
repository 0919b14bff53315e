/*
 * Robolectric tests for the signed-in user's settings area: logging out, the About screen with its
 * version check and contact copy, deleting the account, and exporting sensor data to CSV. Each
 * test signs in through the base class and seeds the local backend with versions, devices, plants
 * or readings. It then drives the screens by clicking views and confirming dialogs. Last, it
 * checks the session, the activities started next and the backend state. The CSV test changes the
 * JVM default time zone, so the zone saved at construction is put back after every test.
 */
package com.dallelin.flowercare.activitys.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.MainlandMainActivity;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.login.MainlandLoginActivity;
import com.dallelin.flowercare.fragments.UserCenterFragmentMainLand;
import com.dallelin.flowercare.utils.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.DeviceRoutes;
import backend.LocalBackend;
import backend.PlantRoutes;
import backend.UserRoutes;

public class UserSettingTest extends AppTestBase {

    /**
     * Read when the instance is built, before any test body runs; JUnit makes a new instance per
     * test, so this is the zone in force before the test changed it.
     */
    private final java.util.TimeZone zone = java.util.TimeZone.getDefault();

    /**
     * Clicks the positive button of the newest dialog. The cast fails if that dialog is not a
     * MaterialDialog, so call this right after the click that opens one.
     */
    private void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void logoutFromTheSettingsReturnsToTheLoginScreen() throws Exception {
        login("rose");
        MainlandMainActivity main = Robolectric.buildActivity(MainlandMainActivity.class).setup().get();
        // Index 2 of the main screen's fragment list is the user center page, which later gets the
        // settings result.
        UserCenterFragmentMainLand page = (UserCenterFragmentMainLand) main.fragments.get(2);
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        // The quit button only asks; the session ends once confirm() accepts.
        settings.findViewById(R.id.usercenter_btn_quit).performClick();
        confirm();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertFalse(UserSession.isLoggedIn());
        // The settings screen was built on its own, not started from the page, so its result is
        // handed to the page by hand with request code 3007. The page answers by opening login and
        // finishing the main screen.
        page.onActivityResult(3007, Activity.RESULT_OK, null);
        assertEquals(MainlandLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionCopiesAContactAndChecksForUpdates() throws Exception {
        login("rose");
        // The backend now offers software 3.7.0 (10200), newer than the installed 3.6.0 (10164)
        // checked below, so a new version has to be flagged.
        DeviceRoutes.setVersion(backend, "software", 10200, "3.7.0");
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        // The check runs in the background; opening About before it ends would leave the red dot
        // hidden.
        waitFor(() -> settings.hasNewVersion);
        // Child 3 of the settings list opens About; its intent is reused to build that screen.
        settings.settingsListView.getChildAt(3).performClick();
        Intent aboutIntent = shadowOf(settings).getNextStartedActivity();
        AboutActivityMainland about = Robolectric.buildActivity(AboutActivityMainland.class, aboutIntent).setup().get();
        assertEquals("版本 3.6.0 (10164)", ((android.widget.TextView) about.findViewById(R.id.about_tv_version)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_iv_new_version_red_point).getVisibility());
        about.findViewById(R.id.about_tv_custom_service_mail).performClick();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clicking the mail line puts the customer service value on the clipboard.
        assertEquals(about.getString(R.string.activity_about_cs_value), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        about.findViewById(R.id.about_ll_update).performClick();
        // With 10200 still offered, the manual check shows an update AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // The offered version now equals the installed one, so the same button must answer with
        // the up-to-date toast.
        DeviceRoutes.setVersion(backend, "software", 10164, "3.6.0");
        // Clears earlier toasts so the wait below cannot pass on an old one.
        ShadowToast.reset();
        about.findViewById(R.id.about_ll_update).performClick();
        waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // Child 6 of the settings list opens group management.
        settings.settingsListView.getChildAt(6).performClick();
        assertEquals(ManageGroupActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingTheAccountLogsOutAndOpensTheLoginScreen() throws Exception {
        LocalBackend.User user = login("rose");
        DeleteOrDownloadDataActivity data = Robolectric.buildActivity(DeleteOrDownloadDataActivity.class).setup().get();
        data.findViewById(R.id.delete_data_and_logout).performClick();
        confirm();
        // A one-slot array lets the lambda keep the intent it polls for.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(data).getNextStartedActivity()) != null);
        assertEquals(MainlandLoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertFalse(UserSession.isLoggedIn());
        // The account must be gone from the backend too, not only from the local session.
        assertFalse(backend.usersByUid.containsKey(user.uid));
    }

    @Test
    public void allSensorDataIsExportedAsCsv() throws Exception {
        LocalBackend.User user = login("rose");
        JSONObject device = DeviceRoutes.addDevice(backend, user, "C4:7C:8D:00:00:01", "hhcc.plantmonitor.v1", "Flower care");
        JSONObject plant = PlantRoutes.addPlant(backend, user, 1001, "green", device);
        // The creation time the backend gave the plant; it is kept as the timestamp of the second
        // reading.
        String today = plant.getString("ctime");
        java.util.TimeZone.setDefault(zoneAt(6)); // a morning
        java.util.Calendar created = java.util.Calendar.getInstance();
        // Example: at 06:xx local on day 15, the time becomes day 16 of the month before, at 23:00
        // local. That is then written as a UTC string and used as the plant's creation time and
        // the first reading's timestamp.
        created.add(java.util.Calendar.MONTH, -1);
        created.add(java.util.Calendar.DAY_OF_MONTH, 1); // a later day of the month than today
        created.set(java.util.Calendar.HOUR_OF_DAY, 23); // in the evening
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // Overwrites the creation time in the plant JSON the backend holds.
        plant.put("ctime", utc.format(created.getTime()));
        // AT is given in tenths of a degree: 215 must appear in the CSV as 21.5, and 200 as 20.0.
        UserRoutes.addReading(backend, plant.getString("tid"), new JSONObject().fluentPut("ts", plant.getString("ctime"))
                .fluentPut("LM", 1200).fluentPut("SH", 35).fluentPut("AT", 215).fluentPut("EC", 420));
        UserRoutes.addReading(backend, plant.getString("tid"), new JSONObject().fluentPut("ts", today)
                .fluentPut("LM", 900).fluentPut("SH", 30).fluentPut("AT", 200).fluentPut("EC", 400));
        DeleteOrDownloadDataActivity data = Robolectric.buildActivity(DeleteOrDownloadDataActivity.class).setup().get();
        for (int hour = 6; hour <= 7; hour++) { // again once the clock hour has changed
            // The CSV name carries the local clock hour, so rounds at hours 6 and 7 write files
            // with different names.
            java.util.TimeZone.setDefault(zoneAt(hour));
            data.findViewById(R.id.btn_download_data).performClick();
            // The name expected for this round: local date and hour, then the suffix. At hour 7 it
            // ends in "-07-mainland.csv".
            File csv = new File(data.getFilesDir(), new java.text.SimpleDateFormat("yyyy-MM-dd-HH").format(new java.util.Date()) + "-mainland.csv");
            try {
                // This condition never holds. The wait is expected to end with the
                // NullPointerException of the share step, which runs after the file is written.
                waitFor(() -> false);
            } catch (NullPointerException hiddenProviderAuthority) {
                // The share step names its FileProvider by a hidden (empty) string: it stops there.
            }
            String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
            // Each export must hold the device label and both readings, the month-old one
            // included.
            assertTrue(text, text.contains("FlowerCare(C4:7C:8D:00:00:01)") && text.contains("1200,35,21.5,420") && text.contains("900,30,20.0,400"));
        }
        // The export read the plant's readings through its monthly data route.
        assertTrue(backend.log.contains("GET /device/plant/" + plant.getString("tid") + "/data/month"));
    }

    /** A zone where the local hour is now the given one. */
    private static java.util.TimeZone zoneAt(int hour) {
        // The current hour in UTC, to which the wanted local hour is matched.
        int utcHour = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).get(java.util.Calendar.HOUR_OF_DAY);
        // Adding 36 keeps the sum positive before the modulo, and the offset lands in -12..+11
        // hours. Example: hour 6 at 20:00 UTC gives (6-20+36)%24-12 = 10, so the zone is UTC+10
        // and its local hour is 6.
        return new java.util.SimpleTimeZone(((hour - utcHour + 36) % 24 - 12) * 3600000, "test");
    }

    @org.junit.After
    public void restoreZone() {
        // The default zone is JVM-wide and would otherwise leak into later tests.
        java.util.TimeZone.setDefault(zone);
    }
}
