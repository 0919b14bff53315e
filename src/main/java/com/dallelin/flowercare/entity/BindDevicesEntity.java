/*
 * Plain Serializable holder of a bound device's mac, model, name, its PlantEntity and a list of
 * disturbance integers; it has no logic, and every field is null until set.
 */
package com.dallelin.flowercare.entity;

import java.io.Serializable;
import java.util.List;

/** A device bound to the user (or shown to them), with its plant. */
public class BindDevicesEntity implements Serializable {

    private String mac;
    private String model;
    private String name;
    private PlantEntity plant;
    /**
     * Stored as given: neither its length nor its order is checked, and null means it was never
     * set.
     */
    private List<Integer> disturbance;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PlantEntity getPlant() {
        return plant;
    }

    public void setPlant(PlantEntity plant) {
        this.plant = plant;
    }

    public List<Integer> getDisturbance() {
        return disturbance;
    }

    public void setDisturbance(List<Integer> disturbance) {
        this.disturbance = disturbance;
    }
}
