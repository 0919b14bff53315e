package com.dallelin.flowercare.config;

/** App-wide settings and the state of the device and plant now shown. */
public class AppConfig {

    /** The first line of the exported sensor data file. */
    public static String csvTitle = "FlowerCare sensor data";

    /** The backend's base address: the system property flowercare.baseUrl, else this machine. */
    public static String baseUrl = System.getProperty("flowercare.baseUrl", "http://127.0.0.1:8360");

    /** The device now shown: its MAC (set by the device page before it opens a device screen) and model. */
    public static String mac;
    public static String deviceModel;
    /** Reset when a device screen closes. */
    public static String currentDevice = "";
    /** The shown device's plant tid. */
    public static String plantId;
    /** Days since the plant was planted. */
    public static int growthDays;
    /** Firmware of the connected device: the version name and its code. */
    public static String firmwareVersion;
    public static int firmwareVersionCode;
    public static int battery;
    /** Light do-not-disturb window of a pot, seconds of the day. */
    public static int disturbFrom;
    public static int disturbTo;
    public static String tempUnit = "℃";
    public static int dayStartHour = 6;
    public static int nightStartHour = 18;
}
