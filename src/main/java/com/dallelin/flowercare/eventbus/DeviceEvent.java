package com.dallelin.flowercare.eventbus;

/** A device or its plant changed: the device page reloads its list. */
public class DeviceEvent {
}
