/*
 * Plain Serializable holder of a bound plant's alias, ids, creation time and url, all strings with
 * no logic and null until set.
 */
package com.dallelin.flowercare.entity;

import java.io.Serializable;

/** The plant bound to a device. */
public class PlantEntity implements Serializable {

    private String alias;
    /**
     * pid and display_pid are separate fields, and nothing here ties one to the other.
     */
    private String pid;
    private String display_pid;
    private String tid;
    /**
     * Held as text; nothing here parses it.
     */
    private String ctime;
    private String urlv2;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getDisplay_pid() {
        return display_pid;
    }

    public void setDisplay_pid(String display_pid) {
        this.display_pid = display_pid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getUrlv2() {
        return urlv2;
    }

    public void setUrlv2(String urlv2) {
        this.urlv2 = urlv2;
    }
}
