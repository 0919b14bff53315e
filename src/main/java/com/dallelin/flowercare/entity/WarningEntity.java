/*
 * Holds twelve texts, three for each reading: over, below and suit for soil moisture, light lux,
 * temperature and soil EC. It only stores and returns them, and nothing here formats them.
 */
package com.dallelin.flowercare.entity;

import java.io.Serializable;

/** Texts telling a reading's state; the over/below ones take the limit (String.format). */
public class WarningEntity implements Serializable {

    /**
     * A format text takes the limit as its argument, e.g. String.format("above %d", 80) gives
     * "above 80"; a text with no placeholder prints unchanged because String.format ignores extra
     * arguments.
     */
    private String over_soil_moist;
    private String below_soil_moist;
    /**
     * Every field is null until set, and String.format with a null format throws
     * NullPointerException, so callers need a fallback text.
     */
    private String suit_soil_moist;
    /**
     * The light texts follow the same over, below and suit pattern as the soil moisture ones.
     */
    private String over_light_lux;
    private String below_light_lux;
    private String suit_light_lux;
    private String over_temp;
    private String below_temp;
    private String suit_temp;
    private String over_soil_ec;
    private String below_soil_ec;
    private String suit_soil_ec;

    public String getOver_soil_moist() {
        return over_soil_moist;
    }

    public void setOver_soil_moist(String over_soil_moist) {
        this.over_soil_moist = over_soil_moist;
    }

    public String getBelow_soil_moist() {
        return below_soil_moist;
    }

    public void setBelow_soil_moist(String below_soil_moist) {
        this.below_soil_moist = below_soil_moist;
    }

    public String getSuit_soil_moist() {
        return suit_soil_moist;
    }

    public void setSuit_soil_moist(String suit_soil_moist) {
        this.suit_soil_moist = suit_soil_moist;
    }

    public String getOver_light_lux() {
        return over_light_lux;
    }

    public void setOver_light_lux(String over_light_lux) {
        this.over_light_lux = over_light_lux;
    }

    public String getBelow_light_lux() {
        return below_light_lux;
    }

    public void setBelow_light_lux(String below_light_lux) {
        this.below_light_lux = below_light_lux;
    }

    public String getSuit_light_lux() {
        return suit_light_lux;
    }

    public void setSuit_light_lux(String suit_light_lux) {
        this.suit_light_lux = suit_light_lux;
    }

    public String getOver_temp() {
        return over_temp;
    }

    public void setOver_temp(String over_temp) {
        this.over_temp = over_temp;
    }

    public String getBelow_temp() {
        return below_temp;
    }

    public void setBelow_temp(String below_temp) {
        this.below_temp = below_temp;
    }

    public String getSuit_temp() {
        return suit_temp;
    }

    public void setSuit_temp(String suit_temp) {
        this.suit_temp = suit_temp;
    }

    public String getOver_soil_ec() {
        return over_soil_ec;
    }

    public void setOver_soil_ec(String over_soil_ec) {
        this.over_soil_ec = over_soil_ec;
    }

    public String getBelow_soil_ec() {
        return below_soil_ec;
    }

    public void setBelow_soil_ec(String below_soil_ec) {
        this.below_soil_ec = below_soil_ec;
    }

    public String getSuit_soil_ec() {
        return suit_soil_ec;
    }

    public void setSuit_soil_ec(String suit_soil_ec) {
        this.suit_soil_ec = suit_soil_ec;
    }
}
