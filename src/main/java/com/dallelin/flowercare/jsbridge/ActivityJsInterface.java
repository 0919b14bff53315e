package com.dallelin.flowercare.jsbridge;

import android.app.Activity;

/** The object an article page reaches as window.activity. */
public class ActivityJsInterface {

    public final Activity activity;

    public ActivityJsInterface(Activity activity) {
        this.activity = activity;
    }
}
