/*
 * Event with no payload, signalling that content should be refreshed.
 */
package com.dallelin.flowercare.eventbus;

/**
 * 刷新内容事件
 **/
public class NotifyRefreshEvent {

    public NotifyRefreshEvent() {

    }
}
