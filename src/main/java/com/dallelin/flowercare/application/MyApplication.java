/*
 * Sets up process-wide state at app start: static references to the app and its context, image
 * loading, a lifecycle observer, and push registration through initApp, which runs here only when
 * the stored "protocol" flag is true.
 */
package com.dallelin.flowercare.application;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;

import com.dallelin.flowercare.utils.CacheUtil;
import com.dallelin.flowercare.utils.UserInfoCache;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MyApplication extends Application {

    private static MyApplication app;
    private static Context appContext;
    /** How many user pages are open now. */
    private static int userPageTime;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        appContext = getApplicationContext();
        // Fresco must be initialized before any of its image views are inflated.
        Fresco.initialize(this);
        UserInfoCache.splashContext = appContext;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
        // The flag is read with a default of false, so when no flag is stored initApp is not
        // called here and is left for a later call.
        if (CacheUtil.getDataKeeperUser(this, "user").get("protocol", false)) {
            initApp();
        }
    }

    /** Starts the services that wait for the user's consent to the privacy policy. */
    public void initApp() {
        MiPushClient.registerPush(this, "flowercare", "");
    }

    public static MyApplication getApp() {
        // Null until onCreate has run.
        return app;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static int getUserPageTime() {
        return userPageTime;
    }

    public static void setUserPageTime(int time) {
        userPageTime = time;
    }
}
