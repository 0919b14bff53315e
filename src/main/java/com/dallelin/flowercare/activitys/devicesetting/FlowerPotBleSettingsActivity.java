package com.dallelin.flowercare.activitys.devicesetting;

/** A flower pot's settings: the same as a sensor's. */
public class FlowerPotBleSettingsActivity extends FlowerCareSettingsActivity {
}
