package com.dallelin.flowercare.entity.device;

/** One row of a growth-curve card: a name and a value, each with its colour. */
public class VPBParamEntity {

    private String param;
    private int paramColor;
    private String paramValue;
    private int paramValueColor;

    public String getParam() {
        return param;
    }

    public int getParamColor() {
        return paramColor;
    }

    public String getParamValue() {
        return paramValue;
    }

    public int getParamValueColor() {
        return paramValueColor;
    }
}
