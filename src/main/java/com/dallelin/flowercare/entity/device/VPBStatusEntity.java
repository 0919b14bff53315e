/*
 * Holds a card's name, int icon id and list of rows as read-only values; each row is a
 * VPBParamEntity carrying its own texts and colours.
 */
package com.dallelin.flowercare.entity.device;

import java.util.ArrayList;

/** A growth-curve card: its name, icon and rows. */
public class VPBStatusEntity {

    private String param;
    private int goodIconId;
    private ArrayList<VPBParamEntity> paramDetailList;

    public String getParam() {
        return param;
    }

    public int getGoodIconId() {
        return goodIconId;
    }

    public ArrayList<VPBParamEntity> getParamDetailList() {
        return paramDetailList;
    }
}
