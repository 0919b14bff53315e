/*
 * Toggles the window's light-status-bar flag, which makes the status bar icons dark, and leaves
 * every other system UI flag as it was.
 */
package com.dallelin.hhcc_common.base.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/** The status bar's icon colour: dark icons on a light page. */
public class StatusBarUtils {

    public StatusBarUtils(Activity activity) {
    }

    public void setStatusBarDarkMode(boolean dark, Activity activity) {
        // The flag exists only from API 23 (M); on older versions the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // OR sets the one bit and AND-NOT clears only that bit, so the other visibility flags
        // survive.
        decor.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
