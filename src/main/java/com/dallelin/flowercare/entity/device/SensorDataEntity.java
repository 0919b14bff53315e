package com.dallelin.flowercare.entity.device;

/** One hour of a device's history: light (LM), soil moisture (SH), temperature in tenths (AT), EC; ts the hour. */
public class SensorDataEntity {

    private String ts;
    private Integer LM;
    private Integer SH;
    private Integer AT;
    private Integer EC;

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public Integer getLM() {
        return LM;
    }

    public void setLM(Integer LM) {
        this.LM = LM;
    }

    public Integer getSH() {
        return SH;
    }

    public void setSH(Integer SH) {
        this.SH = SH;
    }

    public Integer getAT() {
        return AT;
    }

    public void setAT(Integer AT) {
        this.AT = AT;
    }

    public Integer getEC() {
        return EC;
    }

    public void setEC(Integer EC) {
        this.EC = EC;
    }
}
