/*
 * Reacts to app-wide start and stop events. Each stop marks a splash ad as ready and asks
 * UserInfoCache to load one; each later start shows it, so the first start after construction
 * shows none. On start it also compares the last recorded open time with now. When the calendar
 * day has changed, it sends an app-start analytics event, moves the open time forward and calls
 * UserInfoCache.getCacheAdCount.
 */
package com.dallelin.flowercare.application;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.util.Log;

import java.util.Date;

import com.dallelin.flowercare.utils.AnalyticsUtil;

import com.dallelin.flowercare.utils.UserInfoCache;

/**
 * app生命周期监控类
 **/
public class AppLifecycleObserver implements LifecycleObserver {

    /**
     * Set at construction, so a start on the same day as creation sends no app-start event.
     */
    public long lastOpenTime = 0;
    public boolean adReady = false;

    public AppLifecycleObserver() {
        lastOpenTime = System.currentTimeMillis();
    }

    /**
     * Compares day of month, month and year in local time, so 23:59 and 00:01 on the next day
     * count as different days.
     */
    public final boolean isDifferentDay(long oldTime, long newTime) {
        Date oldDate = new Date(oldTime);
        Date newDate = new Date(newTime);
        if(oldDate.getDate() != newDate.getDate() || oldDate.getMonth() != newDate.getMonth() || oldDate.getYear() != newDate.getYear()) {
            return true;
        }

        return false;
    }

    public final void preloadSplashAd() {
        adReady = true;
        UserInfoCache.loadSplashAd(UserInfoCache.splashContext);
    }

    public final void showSplashAdIfReady() {
        // Stays false until the first stop event has preloaded an ad.
        if(!adReady) {
            Log.d("AppLifecycleObserver", "未加载不展示，主要是首次");
            return;
        }
        UserInfoCache.goSplashAd(UserInfoCache.splashContext);
    }


    // app进入后台，准备开屏广告
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        Log.d("AppLifecycleObserver", "App in background");
        preloadSplashAd();
    }

    // app进入前台，展示开屏广告
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        Log.d("AppLifecycleObserver", "App in foreground");
        showSplashAdIfReady();
        if(isDifferentDay(lastOpenTime, System.currentTimeMillis())) {
            AnalyticsUtil.sendEventAppStart();// 统计

            lastOpenTime = System.currentTimeMillis();
            UserInfoCache.getCacheAdCount();
        }
    }
}
