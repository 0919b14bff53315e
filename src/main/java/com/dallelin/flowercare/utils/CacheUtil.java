package com.dallelin.flowercare.utils;

import android.content.Context;

import com.litesuits.common.data.DataKeeper;

/** The app's named stores; "user" stores (consent, guide tips) outlive logins. */
public class CacheUtil {

    public static DataKeeper getDataKeeper(Context context, String name) {
        return new DataKeeper(context, name);
    }

    public static DataKeeper getDataKeeperUser(Context context, String name) {
        return new DataKeeper(context, "user_" + name);
    }
}
