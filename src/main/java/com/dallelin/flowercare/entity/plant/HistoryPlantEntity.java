/*
 * Holds one plant record as private fields with getters and setters. All the fields are strings
 * except the bind flag. The class is Serializable, so a record can be serialized as one object.
 * ctime stays as text, and nothing in this class parses it.
 */
package com.dallelin.flowercare.entity.plant;

import java.io.Serializable;

/** One of the user's plants, bound to a device or not, as the backend's plant list gives it. */
public class HistoryPlantEntity implements Serializable {

    private String tid;
    private String pid;
    private String alias;
    private String ctime;
    private String model;
    private String did;
    /**
     * Defaults to false, so a record built without setBind reads as unbound; isBind is its getter,
     * following the boolean bean naming.
     */
    private boolean bind;

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }
}
