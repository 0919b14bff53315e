package com.dallelin.hhcc_common.base.utils;

import android.content.Context;
import android.content.Intent;

import com.dallelin.flowercare.view.photopicker.PhotoPickerActivity;
import com.dallelin.flowercare.view.photopicker.PhotoPickerIntents;

/**
 * 选择图片: item 0 of camera_album_menu (camera) opens the picker with its camera tile, item 1
 * (album) without; the result's data is the picked file's Uri.
 */
public class PhotoUtils {

    public static Intent getIntentFromSelectImage(Context context, int which, boolean crop) {
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        PhotoPickerIntents.setPhotoCount(intent, 1);
        PhotoPickerIntents.setShowCamera(intent, which == 0);
        return intent;
    }
}
