/*
 * Opens the in-app web screen on the given address, passed as the "url" extra.
 */
package com.dallelin.flowercare.utils;

import android.content.Context;
import android.content.Intent;

import com.dallelin.flowercare.activitys.common.WebViewActivity;

public class WebNavigator {

    public static void startWebActivity(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
