/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): the realtime stream: light (lux), soil moisture (%), temperature (tenths of a degree C),
 * EC (us/cm) and a fifth value the app does not read.
 */
package com.dallelin.blesdk.callback.realtime;

public interface RealtimeDataCallback extends RealtimeResponseCallback {
    void onRealtimeData(int light, int moisture, int temp, int ec, int other);
}
