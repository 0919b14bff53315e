package com.dallelin.flowercare.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.dallelin.flowercare.activitys.login.SplashActivity;
import com.dallelin.flowercare.entity.UserInfoEntity;
import com.dallelin.hhcc_common.base.utils.AppLog;

/** Process-wide state: the main screen now shown and the hot-start splash ad. */
public class UserInfoCache {

    public static Activity currentActivity;
    public static Context splashContext;
    /** The ad loaded for the next hot start; no ad is served, so it stays null. */
    public static CSJSplashAd splashAd;
    public static int adCount;
    /** The profile last loaded. */
    public static UserInfoEntity userInfo;

    public static void updateUserInfo(UserInfoEntity entity) {
        userInfo = entity;
    }

    public static void loadSplashAd(Context context) {
        AppLog.d("AppAds loadSplashAd: no ad served");
    }

    public static void goSplashAd(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendAdLog(String action, String unitId, String detail) {
        AppLog.d("AppAds " + action + " " + unitId + " " + detail);
    }

    public static void getCacheAdCount() {
        adCount = 0;
    }
}
