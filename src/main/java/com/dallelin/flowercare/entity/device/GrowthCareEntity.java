/*
 * Holds two independent int care indexes behind getters and setters; an unset index reads 0, the
 * same as a real zero.
 */
package com.dallelin.flowercare.entity.device;

/** A plant's care index, one per device kind. */
public class GrowthCareEntity {

    private int care_v2;
    private int care_v4;

    public int getCare_v2() {
        return care_v2;
    }

    public void setCare_v2(int care_v2) {
        this.care_v2 = care_v2;
    }

    public int getCare_v4() {
        return care_v4;
    }

    public void setCare_v4(int care_v4) {
        this.care_v4 = care_v4;
    }
}
