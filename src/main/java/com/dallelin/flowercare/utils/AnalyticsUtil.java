/*
 * Records usage events in memory and writes each one to the debug log.
 */
package com.dallelin.flowercare.utils;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.hhcc_common.base.utils.AppLog;

import java.util.ArrayList;
import java.util.List;

/** Usage statistics: the events of this run, logged. */
public class AnalyticsUtil {

    /**
     * Every event of this run, in the order added; it is held only in memory.
     */
    public static final List<JSONObject> events = new ArrayList<>();

    public static void addEvent(JSONObject event) {
        events.add(event);
        AppLog.d("event " + event);
    }

    /**
     * Records the app-start event, whose id is the fixed text below.
     */
    public static void sendEventAppStart() {
        JSONObject event = new JSONObject();
        event.put("id", "\u542f\u52a8");
        addEvent(event);
    }
}
