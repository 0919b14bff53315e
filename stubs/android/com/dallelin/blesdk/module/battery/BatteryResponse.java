/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): the newer SDK's name for the same callback as callback.battery.BatteryCallback.
 */
package com.dallelin.blesdk.module.battery;

import com.dallelin.blesdk.callback.battery.BatteryCallback;

public interface BatteryResponse extends BatteryCallback {
}
