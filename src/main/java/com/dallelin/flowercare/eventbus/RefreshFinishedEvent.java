package com.dallelin.flowercare.eventbus;

/** A community list has finished loading a page. */
public class RefreshFinishedEvent {
}
