package com.dallelin.flowercare.utils;

import android.content.Context;

import com.dallelin.flowercare.config.AppConfig;
import com.litesuits.common.data.DataKeeper;

/** Stores of the device now shown ({@link AppConfig#mac}), so one device's cache never shows on another's page. */
public class DeviceCacheUtils {

    public static DataKeeper getDataKeeperDevice(Context context, String name) {
        return new DataKeeper(context, "device_" + AppConfig.mac + "_" + name);
    }
}
