/*
 * Stand-in for the Hhcc BLE SDK's client (a host device library, not served): it talks to the
 * SimulatedDevices a test adds with device(mac) instead of the radio. Every answer reaches its
 * callback on the main thread, as the SDK's do; a call to a device that is not connected fails.
 */
package com.dallelin.blesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dallelin.blesdk.callback.battery.BatteryCallback;
import com.dallelin.blesdk.callback.firmware.FirmwareVersionCallback;
import com.dallelin.blesdk.callback.history.HistoryDataCallback;
import com.dallelin.blesdk.callback.light.LightDisturbCallback;
import com.dallelin.blesdk.callback.realtime.RealtimeDataCallback;
import com.dallelin.blesdk.callback.realtime.RealtimeResponseCallback;
import com.dallelin.blesdk.callback.threshold.ThresholdCallback;
import com.dallelin.blesdk.response.ConnectResponse;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HhccBleClient {

    private static final String NOT_CONNECTED = "not connected";
    private static HhccBleClient instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, SimulatedDevice> devices = new HashMap<>();
    private final List<BluetoothStateListener> stateListeners = new ArrayList<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private boolean bluetoothOpened = true;

    public static synchronized HhccBleClient getInstance() {
        if (instance == null) {
            instance = new HhccBleClient();
        }
        return instance;
    }

    /** Forgets every device and listener (a fresh radio). */
    public static synchronized void reset() {
        instance = null;
    }

    /** The simulated device with this MAC, put in range on first use. */
    public SimulatedDevice device(String mac) {
        return devices.computeIfAbsent(mac, SimulatedDevice::new);
    }

    public boolean isBluetoothOpened() {
        return bluetoothOpened;
    }

    public void openBluetooth() {
        setBluetoothOpened(true);
    }

    /** Switches Bluetooth; switching off drops every link. */
    public void setBluetoothOpened(boolean opened) {
        bluetoothOpened = opened;
        if (!opened) {
            for (String mac : new ArrayList<>(devices.keySet())) {
                disConnect(mac);
            }
        }
        for (BluetoothStateListener listener : new ArrayList<>(stateListeners)) {
            main.post(() -> listener.onBluetoothStateChanged(opened));
        }
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.add(listener);
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        statusListeners.computeIfAbsent(mac, m -> new ArrayList<>()).add(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        statusListeners.computeIfAbsent(mac, m -> new ArrayList<>()).remove(listener);
    }

    private void notifyStatus(String mac, int status) {
        for (BleConnectStatusListener listener : new ArrayList<>(statusListeners.computeIfAbsent(mac, m -> new ArrayList<>()))) {
            main.post(() -> listener.onConnectStatusChanged(mac, status));
        }
    }

    public void connect(BleProduct.ProductType type, String mac, ConnectResponse response) {
        SimulatedDevice device = devices.get(mac);
        boolean ok = bluetoothOpened && device != null && device.reachable;
        if (ok && !device.connected) {
            device.connected = true;
            notifyStatus(mac, 16);
        }
        main.post(() -> response.onResponse(ok ? 0 : -1, new Bundle()));
    }

    public void disConnect(String mac) {
        SimulatedDevice device = devices.get(mac);
        if (device != null && device.connected) {
            device.connected = false;
            device.realtime = null;
            notifyStatus(mac, 32);
        }
    }

    private SimulatedDevice connected(String mac) {
        SimulatedDevice device = devices.get(mac);
        return device != null && device.connected ? device : null;
    }

    void sendReadings(SimulatedDevice device, RealtimeDataCallback callback) {
        int[] values = {device.light, device.moisture, device.temp, device.ec};
        main.post(() -> callback.onRealtimeData(values[0], values[1], values[2], values[3], 0));
    }

    public void openRealtimeData(String mac, RealtimeDataCallback callback) {
        SimulatedDevice device = connected(mac);
        main.post(() -> callback.onResponse(device != null ? 0 : -1));
        if (device != null) {
            device.realtime = callback;
            stream(device, callback);
        }
    }

    /** Readings go out once a second while the stream is open. */
    private void stream(SimulatedDevice device, RealtimeDataCallback callback) {
        if (device.realtime == callback) {
            sendReadings(device, callback);
            main.postDelayed(() -> stream(device, callback), 1000);
        }
    }

    public void closeRealtimeData(String mac, RealtimeResponseCallback callback) {
        SimulatedDevice device = connected(mac);
        if (device != null) {
            device.realtime = null;
        }
        main.post(() -> callback.onResponse(device != null ? 0 : -1));
    }

    public void startSyncHistoryData(String mac, HistoryDataCallback callback) {
        SimulatedDevice device = connected(mac);
        main.post(() -> {
            if (device == null || device.historyFails) {
                callback.onFaild(NOT_CONNECTED);
                return;
            }
            int total = Math.max(1, device.history.length());
            callback.onProgress(total / 2, total);
            callback.onProgress(total, total);
            callback.onSuccess(device.rtc, device.historyHeader, device.history);
        });
    }

    /** The app read the history and stored it: the device forgets it. */
    public void syncHistoryDataSuccess(String mac) {
        SimulatedDevice device = device(mac);
        device.syncResult = "success";
        device.historyHeader = "";
        device.history = "";
    }

    public void syncHistoryDataFaild(String mac) {
        device(mac).syncResult = "faild";
    }

    public void getDeviceFirmwareVersion(String mac, FirmwareVersionCallback callback) {
        SimulatedDevice device = connected(mac);
        main.post(() -> {
            if (device == null) {
                callback.onFaild(NOT_CONNECTED);
            } else {
                callback.onSuccess(device.firmwareCode, device.firmwareName);
            }
        });
    }

    /** Writes a new firmware onto the device; the callback then gets the version the device reports. */
    public void updateFirmware(String mac, int versionCode, String versionName, FirmwareVersionCallback callback) {
        SimulatedDevice device = connected(mac);
        if (device != null) {
            device.firmwareCode = versionCode;
            device.firmwareName = versionName;
        }
        getDeviceFirmwareVersion(mac, callback);
    }

    public void getBattery(String mac, BatteryCallback callback) {
        SimulatedDevice device = connected(mac);
        main.post(() -> {
            if (device == null) {
                callback.onFaild(NOT_CONNECTED);
            } else {
                callback.onSuccess(device.battery);
            }
        });
    }

    public void setThreshold(String mac, byte[] value, ThresholdCallback callback) {
        SimulatedDevice device = connected(mac);
        if (device != null) {
            device.threshold = value.clone();
        }
        written(device, callback::onSuccess, callback::onFaild);
    }

    public void resetThreshold(String mac, ThresholdCallback callback) {
        SimulatedDevice device = connected(mac);
        if (device != null) {
            device.threshold = null;
        }
        written(device, callback::onSuccess, callback::onFaild);
    }

    public void setLightDisturb(String mac, int now, int from, int to, LightDisturbCallback callback) {
        SimulatedDevice device = connected(mac);
        if (device != null) {
            device.lightDisturb = new int[]{now, from, to};
        }
        written(device, callback::onSuccess, callback::onFaild);
    }

    interface Failure {
        void onFaild(String errorMsg);
    }

    private void written(SimulatedDevice device, Runnable success, Failure failure) {
        main.post(() -> {
            if (device != null) {
                success.run();
            } else {
                failure.onFaild(NOT_CONNECTED);
            }
        });
    }
}
