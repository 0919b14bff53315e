/*
 * Stand-in for the Umeng share SDK's entry point (not served here). Every platform counts as
 * installed unless a test removes it from {@link #installed}.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.Set;

public class UMShareAPI {

    public static final Set<SHARE_MEDIA> installed = EnumSet.allOf(SHARE_MEDIA.class);
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return installed.contains(platform);
    }

    /** The real SDK reads the share app's answer here; the stand-in answers in share(). */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
