/*
 * Event carrying a red-point type and a count, stored as given.
 */
package com.dallelin.flowercare.eventbus;

public class RedPointEvent {

    public int pointType;
    public int pointCount;

    public RedPointEvent(int type, int count) {
        this.pointType = type;
        this.pointCount = count;
    }
}
