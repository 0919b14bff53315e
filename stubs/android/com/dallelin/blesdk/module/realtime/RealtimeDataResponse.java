/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): the newer SDK's name for the same callback as callback.realtime.RealtimeDataCallback.
 */
package com.dallelin.blesdk.module.realtime;

import com.dallelin.blesdk.callback.realtime.RealtimeDataCallback;

public interface RealtimeDataResponse extends RealtimeDataCallback {
}
