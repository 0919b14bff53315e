/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): battery percent read from the device.
 */
package com.dallelin.blesdk.callback.battery;

public interface BatteryCallback {
    void onSuccess(int battery);

    void onFaild(String errorMsg);
}
