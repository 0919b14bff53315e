package com.dallelin.flowercare.utils;

import android.content.Context;
import android.content.Intent;

import com.dallelin.hhcc_common.base.utils.AppLog;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a photo the backend has handed out a token for. The token is the one-use upload address
 * the backend gives; the file goes there as multipart "key" + "file". The result is broadcast with
 * the caller's action and the boolean extra "isSuccess". Blocks: call off the main thread.
 */
public class QiniuUploader {

    private static final OkHttpClient client = new OkHttpClient();

    public static void uploadFileToQiniu(Context context, File file, String key, String token, String action) {
        boolean success = false;
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("key", key)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        try (Response response = client.newCall(new Request.Builder().url(token).post(body).build()).execute()) {
            success = response.isSuccessful();
        } catch (IOException | RuntimeException e) {
            AppLog.w("upload " + e);
        }
        context.sendBroadcast(new Intent(action).putExtra("isSuccess", success));
    }
}
