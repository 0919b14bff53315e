package com.dallelin.flowercare.utils;

import com.dallelin.flowercare.application.MyApplication;

public class ResourceUtils {

    public static String getString(int resId) {
        return MyApplication.getAppContext().getString(resId);
    }
}
