/*
 * Holds one reading behind getters and setters. The four values are boxed Integers, so null can
 * mark a value that is absent, where an int would read 0. Callers that unbox a getter result must
 * check it for null first or get a NullPointerException.
 */
package com.dallelin.flowercare.entity.monitor;

import java.io.Serializable;

/** One stored sensor reading: light, soil moisture, temperature (tenths of a degree), EC, time. */
public class SensorDataEntity implements Serializable {

    private Integer LM;
    private Integer SH;
    /**
     * In tenths of a degree, so a stored 235 means 23.5 degrees.
     */
    private Integer AT;
    private Integer EC;
    private String ts;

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

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }
}
