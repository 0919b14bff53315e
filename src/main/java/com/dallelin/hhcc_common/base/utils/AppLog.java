/*
 * Sends debug, warning and error lines to the platform log under one fixed tag, so all of these
 * helpers' messages can be filtered together.
 */
package com.dallelin.hhcc_common.base.utils;

import android.util.Log;

/** The app's one logger. */
public final class AppLog {

    private static final String TAG = "FlowerCare";

    private AppLog() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
