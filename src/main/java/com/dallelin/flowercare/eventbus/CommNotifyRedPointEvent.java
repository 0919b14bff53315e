/*
 * Event carrying a count for the community red-point indicator.
 */
package com.dallelin.flowercare.eventbus;

/**
 * 社区红点
 **/
public class CommNotifyRedPointEvent {

    public int count;

    public CommNotifyRedPointEvent(int count) {
        this.count = count;
    }
}
