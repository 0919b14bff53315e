/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): firmware version read from the device.
 */
package com.dallelin.blesdk.callback.firmware;

public interface FirmwareVersionCallback {
    void onSuccess(int versionCode, String versionName);

    void onFaild(String errorMsg);
}
