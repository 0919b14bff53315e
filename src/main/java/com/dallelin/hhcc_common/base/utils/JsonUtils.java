/*
 * Each parse catches fastjson's runtime exceptions, logs them as a warning through AppLog and
 * returns null instead of throwing, so every caller must check the result for null.
 */
package com.dallelin.hhcc_common.base.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/** JSON to objects, on fastjson; null where the text is not such JSON. */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static <T> T parseObject(String json, Class<T> type) {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            AppLog.w("parseObject " + e);
            return null;
        }
    }

    /**
     * Reuses the typed overload, so it keeps the same null-on-failure rule.
     */
    public static JSONObject parseObject(String json) {
        return parseObject(json, JSONObject.class);
    }

    public static <T> List<T> parseArray(String json, Class<T> type) {
        try {
            return JSON.parseArray(json, type);
        } catch (RuntimeException e) {
            AppLog.w("parseArray " + e);
            return null;
        }
    }
}
