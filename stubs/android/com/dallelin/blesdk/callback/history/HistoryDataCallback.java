/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): history records read from the device (opaque header and records for the backend).
 */
package com.dallelin.blesdk.callback.history;

public interface HistoryDataCallback {
    void onProgress(int read, int total);

    void onSuccess(long rtc, String header, String history);

    void onFaild(String errorMsg);
}
