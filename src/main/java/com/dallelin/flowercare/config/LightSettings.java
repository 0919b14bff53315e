package com.dallelin.flowercare.config;

/** The unit light readings are shown in: "LUX" or "PAR". */
public class LightSettings {

    public static String lightUnit = "LUX";
}
