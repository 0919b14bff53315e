package com.dallelin.flowercare.utils.language;

import java.util.Locale;

public class LanguageUtils {

    /** The device's language and country, e.g. "zh_CN". */
    public static String getLanguage() {
        return Locale.getDefault().toString();
    }

    /** The language the plant database answers in: Chinese or English. */
    public static String getPlantLanguage() {
        return "zh".equals(Locale.getDefault().getLanguage()) ? "zh" : "en";
    }
}
