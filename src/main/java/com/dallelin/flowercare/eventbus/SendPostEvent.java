package com.dallelin.flowercare.eventbus;

/** A post was created or deleted. */
public class SendPostEvent {

    public enum Type {
        Create, Delete
    }

    private final Type type;

    public SendPostEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
