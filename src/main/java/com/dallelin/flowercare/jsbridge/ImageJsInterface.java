package com.dallelin.flowercare.jsbridge;

import android.app.Activity;

/** The object an article page reaches as window.image. */
public class ImageJsInterface {

    public final Activity activity;

    public ImageJsInterface(Activity activity) {
        this.activity = activity;
    }
}
