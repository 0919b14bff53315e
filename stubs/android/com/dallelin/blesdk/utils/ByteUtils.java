/*
 * Stand-in for the Hhcc BLE SDK (a host device library, not served): the low and high byte of a 16-bit value.
 */
package com.dallelin.blesdk.utils;

public class ByteUtils {

    public static byte loUint16(short value) {
        return (byte) (value & 0xff);
    }

    public static byte hiUint16(short value) {
        return (byte) ((value >> 8) & 0xff);
    }
}
