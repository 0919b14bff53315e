package com.dallelin.flowercare.utils.update;

public interface UpdateCallback {

    /** A newer version exists. */
    void onSuccess(UpdateAppEntity entity);

    /** No newer version ({@link UpdateCode#ALREADY_LATEST}) or the check failed. */
    void onFaild(int errCode);
}
