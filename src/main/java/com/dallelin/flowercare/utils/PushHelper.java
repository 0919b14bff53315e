package com.dallelin.flowercare.utils;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.hhcc_common.base.utils.AppLog;

import java.util.Map;

/**
 * Opens the screen a push message names. The message is JSON:
 * {"page": ".activitys.community.PostDetailActivity", "extras": {"postId": "12"}}; the page is
 * relative to the app's package. Each extra keeps its JSON type: text as text, a whole number as an
 * int, a boolean as a boolean. The screens read ids as text, so ids are written as text.
 */
public class PushHelper {

    public static void parsePushMessage(Activity activity, String message, String channelId) {
        JSONObject push;
        try {
            push = JSON.parseObject(message);
        } catch (RuntimeException e) {
            AppLog.w("push message is no JSON: " + message);
            return;
        }
        if (push == null || push.getString("page") == null) {
            return;
        }
        Intent intent = IntentUtils.loadClass(new Intent(), activity, push.getString("page"));
        JSONObject extras = push.getJSONObject("extras");
        if (extras != null) {
            for (Map.Entry<String, Object> extra : extras.entrySet()) {
                Object value = extra.getValue();
                if (value instanceof Integer) {
                    intent.putExtra(extra.getKey(), (Integer) value);
                } else if (value instanceof Boolean) {
                    intent.putExtra(extra.getKey(), (Boolean) value);
                } else {
                    intent.putExtra(extra.getKey(), String.valueOf(value));
                }
            }
        }
        AppLog.d("push on channel " + channelId + " opens " + intent.getComponent());
        activity.startActivity(intent);
    }
}
