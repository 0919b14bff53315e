/*
 * Immutable label and value pair: both fields are final, set only by the constructor, and null is
 * stored as given.
 */
package com.dallelin.flowercare.entity;

/**
 * 植物信息的一行: 名称和内容
 */
public class InfoItem {

    private final String label;
    private final String value;

    public InfoItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
