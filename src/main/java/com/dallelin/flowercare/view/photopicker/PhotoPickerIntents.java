/*
 * Writes the picker's options into an Intent under the keys PhotoPickerActivity reads; the keys
 * are package-private, so code outside the package sets them through these methods. Unset options
 * fall back to 3 columns, 1 photo and no camera.
 */
package com.dallelin.flowercare.view.photopicker;

import android.content.Intent;

/**
 * 图片选择参数
 */
public class PhotoPickerIntents {

    static final String EXTRA_COLUMN = "column";
    static final String EXTRA_PHOTO_COUNT = "MAX_COUNT";
    static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";

    public static void setColumn(Intent intent, int column) {
        intent.putExtra(EXTRA_COLUMN, column);
    }

    public static void setPhotoCount(Intent intent, int photoCount) {
        intent.putExtra(EXTRA_PHOTO_COUNT, photoCount);
    }

    public static void setShowCamera(Intent intent, boolean showCamera) {
        intent.putExtra(EXTRA_SHOW_CAMERA, showCamera);
    }
}
