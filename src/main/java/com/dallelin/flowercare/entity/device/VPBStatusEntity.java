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

    public void setParam(String param) {
        this.param = param;
    }

    public int getGoodIconId() {
        return goodIconId;
    }

    public void setGoodIconId(int goodIconId) {
        this.goodIconId = goodIconId;
    }

    public ArrayList<VPBParamEntity> getParamDetailList() {
        return paramDetailList;
    }

    public void setParamDetailList(ArrayList<VPBParamEntity> paramDetailList) {
        this.paramDetailList = paramDetailList;
    }
}
