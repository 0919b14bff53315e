/*
 * Serializable tree for one plant: its display_pid plus three nested parts, basic facts as text,
 * maintenance advice as text and numeric parameter limits. Each part is its own Serializable
 * static class so the whole tree can be serialized together. The getters return the held objects
 * as they are, and a part that was never set stays null, so callers check it before reading its
 * fields.
 */
package com.dallelin.flowercare.entity;

import java.io.Serializable;

/** One plant from the plant base: its base info, care and the limits of its readings. */
public class SinglePlantEntity implements Serializable {

    private String display_pid;
    /**
     * Null until set; reading getBasic().getBrief() on a plant with no basic part throws
     * NullPointerException.
     */
    private BasicEntity basic;
    private MaintenanceEntity maintenance;
    /**
     * The only part holding numbers; the other two hold text.
     */
    private ParameterEntity parameter;

    public String getDisplay_pid() {
        return display_pid;
    }

    public void setDisplay_pid(String display_pid) {
        this.display_pid = display_pid;
    }

    public BasicEntity getBasic() {
        return basic;
    }

    public void setBasic(BasicEntity basic) {
        this.basic = basic;
    }

    public MaintenanceEntity getMaintenance() {
        return maintenance;
    }

    public void setMaintenance(MaintenanceEntity maintenance) {
        this.maintenance = maintenance;
    }

    public ParameterEntity getParameter() {
        return parameter;
    }

    public void setParameter(ParameterEntity parameter) {
        this.parameter = parameter;
    }

    /**
     * Free-text facts of the plant, category, origin, color, brief and floral_language, each null
     * when unset.
     */
    public static class BasicEntity implements Serializable {

        private String category;
        private String origin;
        private String color;
        private String brief;
        private String floral_language;

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getOrigin() {
            return origin;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getBrief() {
            return brief;
        }

        public void setBrief(String brief) {
            this.brief = brief;
        }

        public String getFloral_language() {
            return floral_language;
        }

        public void setFloral_language(String floral_language) {
            this.floral_language = floral_language;
        }
    }

    /**
     * Five care texts, one per topic from soil to pruning; like BasicEntity it only stores strings
     * and does no formatting.
     */
    public static class MaintenanceEntity implements Serializable {

        private String soil;
        private String sunlight;
        private String watering;
        private String fertilization;
        private String pruning;

        public String getSoil() {
            return soil;
        }

        public void setSoil(String soil) {
            this.soil = soil;
        }

        public String getSunlight() {
            return sunlight;
        }

        public void setSunlight(String sunlight) {
            this.sunlight = sunlight;
        }

        public String getWatering() {
            return watering;
        }

        public void setWatering(String watering) {
            this.watering = watering;
        }

        public String getFertilization() {
            return fertilization;
        }

        public void setFertilization(String fertilization) {
            this.fertilization = fertilization;
        }

        public String getPruning() {
            return pruning;
        }

        public void setPruning(String pruning) {
            this.pruning = pruning;
        }
    }

    /**
     * Four min and max pairs of int limits, one pair per reading: soil moisture, light lux,
     * temperature and soil EC.
     */
    public static class ParameterEntity implements Serializable {

        /**
         * Ints default to 0, so a limit that was never set reads as 0 and cannot be told apart
         * from a real limit of 0.
         */
        private int max_soil_moist;
        private int min_soil_moist;
        /**
         * Nothing checks that a min stays at or below its max; min 3000 with max 1000 is stored as
         * given.
         */
        private int max_light_lux;
        private int min_light_lux;
        /**
         * Whole numbers only, so a fractional limit such as 25.5 cannot be held here.
         */
        private int max_temp;
        private int min_temp;
        private int max_soil_ec;
        private int min_soil_ec;

        public int getMax_soil_moist() {
            return max_soil_moist;
        }

        public void setMax_soil_moist(int max_soil_moist) {
            this.max_soil_moist = max_soil_moist;
        }

        public int getMin_soil_moist() {
            return min_soil_moist;
        }

        public void setMin_soil_moist(int min_soil_moist) {
            this.min_soil_moist = min_soil_moist;
        }

        public int getMax_light_lux() {
            return max_light_lux;
        }

        public void setMax_light_lux(int max_light_lux) {
            this.max_light_lux = max_light_lux;
        }

        public int getMin_light_lux() {
            return min_light_lux;
        }

        public void setMin_light_lux(int min_light_lux) {
            this.min_light_lux = min_light_lux;
        }

        public int getMax_temp() {
            return max_temp;
        }

        public void setMax_temp(int max_temp) {
            // Any int is taken, negative values included.
            this.max_temp = max_temp;
        }

        public int getMin_temp() {
            return min_temp;
        }

        public void setMin_temp(int min_temp) {
            this.min_temp = min_temp;
        }

        public int getMax_soil_ec() {
            return max_soil_ec;
        }

        public void setMax_soil_ec(int max_soil_ec) {
            this.max_soil_ec = max_soil_ec;
        }

        public int getMin_soil_ec() {
            return min_soil_ec;
        }

        public void setMin_soil_ec(int min_soil_ec) {
            this.min_soil_ec = min_soil_ec;
        }
    }
}
