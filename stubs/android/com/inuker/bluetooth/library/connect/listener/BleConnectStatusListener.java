/*
 * Stand-in for BluetoothKit's listener type (not served): a device's link status, 16 = connected,
 * 32 = disconnected.
 */
package com.inuker.bluetooth.library.connect.listener;

public abstract class BleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
