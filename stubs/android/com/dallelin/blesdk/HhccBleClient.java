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
        SimulatedDevice device = devices.get(mac);
        if (device == null) {
            device = new SimulatedDevice(mac);
            devices.put(mac, device);
        }
        return device;
    }

    public boolean isBluetoothOpened() {
        return bluetoothOpened;
    }

    public void openBluetooth() {
        setBluetoothOpened(true);
    }

    /** Switches Bluetooth; switching off drops every link. */
    public void setBluetoothOpened(final boolean opened) {
        bluetoothOpened = opened;
        if (!opened) {
            for (String mac : new ArrayList<>(devices.keySet())) {
                disConnect(mac);
            }
        }
        for (final BluetoothStateListener listener : new ArrayList<>(stateListeners)) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBluetoothStateChanged(opened);
                }
            });
        }
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.add(listener);
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        statusListeners(mac).add(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        statusListeners(mac).remove(listener);
    }

    private List<BleConnectStatusListener> statusListeners(String mac) {
        List<BleConnectStatusListener> listeners = statusListeners.get(mac);
        if (listeners == null) {
            listeners = new ArrayList<>();
            statusListeners.put(mac, listeners);
        }
        return listeners;
    }

    private void notifyStatus(final String mac, final int status) {
        for (final BleConnectStatusListener listener : new ArrayList<>(statusListeners(mac))) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectStatusChanged(mac, status);
                }
            });
        }
    }

    public void connect(BleProduct.ProductType type, String mac, final ConnectResponse response) {
        SimulatedDevice device = devices.get(mac);
        final boolean ok = bluetoothOpened && device != null && device.reachable;
        if (ok && !device.connected) {
            device.connected = true;
            notifyStatus(mac, 16);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(ok ? 0 : -1, new Bundle());
            }
        });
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

    void sendReadings(SimulatedDevice device, final RealtimeDataCallback callback) {
        final int[] values = {device.light, device.moisture, device.temp, device.ec};
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onRealtimeData(values[0], values[1], values[2], values[3], 0);
            }
        });
    }

    public void openRealtimeData(String mac, final RealtimeDataCallback callback) {
        final SimulatedDevice device = connected(mac);
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(device != null ? 0 : -1);
            }
        });
        if (device != null) {
            device.realtime = callback;
            stream(device, callback);
        }
    }

    /** Readings go out once a second while the stream is open. */
    private void stream(final SimulatedDevice device, final RealtimeDataCallback callback) {
        if (device.realtime == callback) {
            sendReadings(device, callback);
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stream(device, callback);
                }
            }, 1000);
        }
    }

    public void closeRealtimeData(String mac, final RealtimeResponseCallback callback) {
        final SimulatedDevice device = connected(mac);
        if (device != null) {
            device.realtime = null;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(device != null ? 0 : -1);
            }
        });
    }

    public void startSyncHistoryData(String mac, final HistoryDataCallback callback) {
        final SimulatedDevice device = connected(mac);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (device == null || device.historyFails) {
                    callback.onFaild(NOT_CONNECTED);
                    return;
                }
                int total = Math.max(1, device.history.length());
                callback.onProgress(total / 2, total);
                callback.onProgress(total, total);
                callback.onSuccess(device.rtc, device.historyHeader, device.history);
            }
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

    public void getDeviceFirmwareVersion(String mac, final FirmwareVersionCallback callback) {
        final SimulatedDevice device = connected(mac);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (device == null) {
                    callback.onFaild(NOT_CONNECTED);
                } else {
                    callback.onSuccess(device.firmwareCode, device.firmwareName);
                }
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

    public void getBattery(String mac, final BatteryCallback callback) {
        final SimulatedDevice device = connected(mac);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (device == null) {
                    callback.onFaild(NOT_CONNECTED);
                } else {
                    callback.onSuccess(device.battery);
                }
            }
        });
    }

    public void setThreshold(String mac, byte[] value, ThresholdCallback callback) {
        SimulatedDevice device = connected(mac);
        if (device != null) {
            device.threshold = value.clone();
        }
        written(device, callback);
    }

    public void resetThreshold(String mac, ThresholdCallback callback) {
        SimulatedDevice device = connected(mac);
        if (device != null) {
            device.threshold = null;
        }
        written(device, callback);
    }

    public void setLightDisturb(String mac, int now, int from, int to, final LightDisturbCallback callback) {
        SimulatedDevice device = connected(mac);
        if (device != null) {
            device.lightDisturb = new int[]{now, from, to};
        }
        // The same answer as a limits write: success, or a failure when not connected.
        written(device, new ThresholdCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFaild(String errorMsg) {
                callback.onFaild(errorMsg);
            }
        });
    }

    private void written(final SimulatedDevice device, final ThresholdCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (device != null) {
                    callback.onSuccess();
                } else {
                    callback.onFaild(NOT_CONNECTED);
                }
            }
        });
    }
}
