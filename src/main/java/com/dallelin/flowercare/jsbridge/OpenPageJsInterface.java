package com.dallelin.flowercare.jsbridge;

import android.app.Activity;

/** The object an article page reaches as window.openPage. */
public class OpenPageJsInterface {

    public final Activity activity;

    public OpenPageJsInterface(Activity activity) {
        this.activity = activity;
    }
}
