/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): the product kinds the app connects to.
 */
package com.dallelin.blesdk;

public class BleProduct {

    public enum ProductType {
        FLOWERCARE_V1, FLOWERPOT_V2
    }
}
