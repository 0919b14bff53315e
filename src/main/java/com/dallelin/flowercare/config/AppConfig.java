package com.dallelin.flowercare.config;

/** App-wide settings and the state of the device and plant now shown. */
public class AppConfig {

    /** The backend's base address: the system property flowercare.baseUrl, else this machine. */
    /** The first line of the exported sensor data file. */
    public static String csvTitle = "FlowerCare sensor data";

    public static String baseUrl = System.getProperty("flowercare.baseUrl", "http://127.0.0.1:8360");
}
