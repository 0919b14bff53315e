package com.dallelin.flowercare.jsbridge;

/** The object an article page reaches as window.user. */
public class UserJsInterface {

    public final boolean isFirstLoad;

    public UserJsInterface(boolean isFirstLoad) {
        this.isFirstLoad = isFirstLoad;
    }
}
