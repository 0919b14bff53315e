/*
 * Stand-in for the splash-ad SDK's ad (an ad service, not rebuilt). The stand-in SDK never
 * serves an ad, so no instance of this type is made in the app; it holds the members the splash
 * screen calls.
 */
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface CSJSplashAd {

    interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    interface MediationManager {
        void destroy();
    }

    void setSplashAdListener(SplashAdListener listener);

    MediationManager getMediationManager();

    View getSplashView();
}
