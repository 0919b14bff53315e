/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): result of writing (or resetting) a pot's limits.
 */
package com.dallelin.blesdk.callback.threshold;

public interface ThresholdCallback {
    void onSuccess();

    void onFaild(String errorMsg);
}
