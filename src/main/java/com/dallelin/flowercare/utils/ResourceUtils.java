/*
 * Reads string resources through the application context, so callers need no context; the second
 * form fills in format arguments.
 */
package com.dallelin.flowercare.utils;

import com.dallelin.flowercare.application.MyApplication;

public class ResourceUtils {

    public static String getString(int resId) {
        return MyApplication.getAppContext().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return MyApplication.getAppContext().getString(resId, formatArgs);
    }
}
