/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): the answer to opening or closing the realtime stream, 0 = done.
 */
package com.dallelin.blesdk.callback.realtime;

public interface RealtimeResponseCallback {
    void onResponse(int code);
}
