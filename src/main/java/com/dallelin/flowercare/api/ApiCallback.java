package com.dallelin.flowercare.api;

import java.io.IOException;

import okhttp3.Call;

/** Answer of an {@link ApiClient} request, called on the main thread; onFinish comes last. */
public abstract class ApiCallback {

    public abstract void onSuccess(Call call, String response);

    public abstract void onFail(Call call, IOException e);

    public void onFinish() {
    }
}
