package com.dallelin.flowercare.application;

/** The app under Robolectric, which gives no native library folder: Fresco's loader needs one. */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
        super.onCreate();
    }
}
