/*
 * Wraps the support library's runtime-permission calls. Callers check a permission, request it and
 * pass the result codes to checkPermissionsResult. When the answer is no, they can show the dialog
 * that leads to the app's settings page.
 */
package com.dallelin.flowercare.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.dallelin.flowercare.R;

public class PermissionUtils {

    public static boolean checkSelfPermission(Context context, String permission) {
        // True only when the permission is granted now.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * True when the system advises explaining the permission before asking again.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /** Whether every permission asked for was granted. */
    public static boolean checkPermissionsResult(int[] grantResults) {
        // An empty or null result counts as not granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            // One denial decides it: for {GRANTED, DENIED} the loop returns false at the second
            // entry.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Tells why a permission is needed and offers the app's settings page. */
    public static void showPermissionDialog(final Activity activity, String message) {
        // Cancel only closes the dialog; the settings button opens this app's details page through
        // a "package:" address.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
                    }
                })
                .show();
    }
}
