package com.dallelin.flowercare.utils;

import android.content.Context;
import android.content.Intent;

public class IntentUtils {

    /** Points the intent at a screen named relative to the app's package, e.g. ".activitys.login.X". */
    public static Intent loadClass(Intent intent, Context context, String relativeName) {
        return intent.setClassName(context.getPackageName(), context.getPackageName() + relativeName);
    }
}
