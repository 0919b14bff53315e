package com.dallelin.hhcc_common.base;

import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/** Tells whether an object has {@code @Subscribe} methods, so the bases register it only then. */
final class EventBusHelper {

    private EventBusHelper() {
    }

    static boolean hasSubscribers(Object subscriber) {
        for (Class<?> c = subscriber.getClass(); c != null && !c.getName().startsWith("android"); c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }
}
