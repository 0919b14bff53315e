/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): the newer SDK's name for the same callback as callback.firmware.FirmwareVersionCallback.
 */
package com.dallelin.blesdk.module.version;

import com.dallelin.blesdk.callback.firmware.FirmwareVersionCallback;

public interface FirmwareVersionResponse extends FirmwareVersionCallback {
}
