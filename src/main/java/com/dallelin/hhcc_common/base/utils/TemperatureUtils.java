package com.dallelin.hhcc_common.base.utils;

/** Temperatures kept in degrees C, shown in the user's unit (℃ or ℉). */
public class TemperatureUtils {

    public static float getAbsTemp(String unit, float celsius) {
        return "℉".equals(unit) ? celsius * 9 / 5 + 32 : celsius;
    }

    public static String getAbsTempString(String unit, float celsius) {
        return String.valueOf(Math.round(getAbsTemp(unit, celsius) * 10) / 10f);
    }
}
