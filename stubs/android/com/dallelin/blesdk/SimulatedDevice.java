/*
 * Part of the stand-in for the Hhcc BLE SDK: one simulated sensor or pot in range. A test (or the
 * start command) sets its readings, battery, firmware, history and reachability, and reads back
 * what the app wrote to it (limits, do-not-disturb window, sync outcome).
 */
package com.dallelin.blesdk;

import com.dallelin.blesdk.callback.realtime.RealtimeDataCallback;

public class SimulatedDevice {

    public final String mac;
    public boolean reachable = true;
    public int light;
    public int moisture;
    /** Tenths of a degree C. */
    public int temp;
    public int ec;
    public int battery = 100;
    public int firmwareCode = 1;
    public String firmwareName = "1.0.0";
    public long rtc;
    public String historyHeader = "";
    public String history = "";
    public boolean historyFails;

    public boolean connected;
    public byte[] threshold;
    /** Last do-not-disturb write: seconds of the day now, from, to. */
    public int[] lightDisturb;
    /** "success" or "faild", as the app last reported a history sync. */
    public String syncResult;
    RealtimeDataCallback realtime;

    SimulatedDevice(String mac) {
        this.mac = mac;
    }

    /** New readings; an open realtime stream gets them. */
    public void setReadings(int light, int moisture, int temp, int ec) {
        this.light = light;
        this.moisture = moisture;
        this.temp = temp;
        this.ec = ec;
        if (realtime != null) {
            HhccBleClient.getInstance().sendReadings(this, realtime);
        }
    }

    /** The link drops from the device's side (out of range). */
    public void drop() {
        reachable = false;
        HhccBleClient.getInstance().disConnect(mac);
    }
}
