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

    public void setLayout_id(int layout_id) {
        this.layout_id = layout_id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
