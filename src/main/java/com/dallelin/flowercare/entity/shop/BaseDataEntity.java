package com.dallelin.flowercare.entity.shop;

import java.io.Serializable;

/** The backend's answer envelope: a status code, a message and the data as JSON text. */
public class BaseDataEntity implements Serializable {

    private int status;
    private String message;
    private String data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
