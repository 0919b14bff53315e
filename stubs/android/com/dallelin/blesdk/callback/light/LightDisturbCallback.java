/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): result of writing a pot's light do-not-disturb window.
 */
package com.dallelin.blesdk.callback.light;

public interface LightDisturbCallback {
    void onSuccess();

    void onFaild(String errorMsg);
}
