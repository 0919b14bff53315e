/*
 * Displays a splash ad that was loaded earlier and parked in UserInfoCache.splashAd, then closes
 * itself once the ad is clicked or closed. initData passes the cached ad to showSplashAd. That
 * method finishes right away when there is no ad or the activity is already finishing; otherwise
 * it registers a listener and puts the ad's view into contentLayout, which initView must have
 * looked up first. Show, click and close events are each reported through UserInfoCache.sendAdLog.
 * However the screen ends, onDestroy releases the ad and clears the shared cache field.
 */
package com.dallelin.flowercare.activitys.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.dallelin.flowercare.R;
import com.dallelin.hhcc_common.base.BaseActivity;

import com.dallelin.hhcc_common.base.utils.AppLog;

import com.dallelin.flowercare.utils.UserInfoCache;

public class SplashActivity extends BaseActivity {
    public TextView versionInfoView;
    public FrameLayout contentLayout;
    public CSJSplashAd splashAd;

    @Override
    public void initTitleBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void initView() {
        versionInfoView = findViewById(R.id.welcome_tv_version_info);
        contentLayout = findViewById(R.id.welcome_fl_content);
    }

    @Override
    public void initListener() {
    }

    //销毁开屏广告
    public final void destroySplashAd() {
        AppLog.d("AppAds destroySplashAd");
        // Teardown only happens when both the ad and its mediation manager exist. The listener is
        // detached before destroy so no callback reaches a finishing activity.
        if (splashAd != null && splashAd.getMediationManager() != null) {
            splashAd.setSplashAdListener(null);
            splashAd.getMediationManager().destroy();
            splashAd = null;
        }
        // This is cleared even when no ad was held, so a later splash never picks up this
        // already-used ad.
        UserInfoCache.splashAd = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // When the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this launch only surfaced an
        // existing task, so this instance finishes instead of showing the ad. The layout above has
        // already been set by then.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        destroySplashAd();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes these keys, so the back key cannot dismiss the screen while the
        // ad plays; every other key gets default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initData() {
        showSplashAd(UserInfoCache.splashAd);
    }

    private static final String STRING_DISPLAY_UNITID = "YOUR_SPLASH_AD_UNIT_ID";

    public void showSplashAd(CSJSplashAd splashAd) {
        // The parameter shadows the field. The logged detail is "true" when no ad was cached and
        // "false" when an ad exists but the activity is finishing.
        if (splashAd == null || isFinishing()) {
            AppLog.d("AppAds showSplashAd 页面已关闭ad为空");
            UserInfoCache.sendAdLog("展示", STRING_DISPLAY_UNITID, "页面已关闭ad为空:" + String.valueOf(splashAd == null));
            finish();
            return;
        }
        AppLog.d("AppAds showSplashAd show");
        this.splashAd = splashAd;
        splashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                AppLog.d("AppAds onSplashAdShow: ");
                // The version text is hidden only once the ad has actually been shown.
                versionInfoView.setVisibility(View.GONE);
                UserInfoCache.sendAdLog("展示", STRING_DISPLAY_UNITID, "成功");
            }

            @Override
            public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                AppLog.d("AppAds onSplashAdClick: ");
                UserInfoCache.sendAdLog("点击", STRING_DISPLAY_UNITID, "");
                finish();
            }

            @Override
            public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {
                AppLog.d("AppAds onSplashAdClose: code:" + i);
                UserInfoCache.sendAdLog("关闭", STRING_DISPLAY_UNITID, String.valueOf(i));
                finish();
            }

        });

        //获取SplashView
        View view = splashAd.getSplashView();
        //把SplashView 添加到ViewGroup中
        contentLayout.removeAllViews();
        contentLayout.addView(view);
    }
}
