package com.dallelin.flowercare.entity.device;

/** One page of the growth-curve banner: its layout, label, type (3 chart, 4 card) and data. */
public class ViewPagerBannerAdapterEntity {

    private int layout_id;
    private String label;
    private int type;
    private Object data;

    public int getLayout_id() {
        return layout_id;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
