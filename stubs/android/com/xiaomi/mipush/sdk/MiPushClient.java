/*
 * Stand-in for the MiPush SDK (a host push service, not rebuilt): it records the registration,
 * the user account and the topics, and delivers nothing. Pushes reach the app as the
 * com.dallelin.flowercare.PUSH_MSG_MAINLAND broadcast or as launch extras.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class MiPushClient {

    public static String appId;
    public static String account;
    public static final Set<String> topics = new LinkedHashSet<>();

    public static void registerPush(Context context, String id, String key) {
        appId = id;
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        account = userAccount;
    }

    public static void subscribe(Context context, String topic, String category) {
        topics.add(topic);
    }
}
