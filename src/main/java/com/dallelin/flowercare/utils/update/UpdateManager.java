/*
 * Asks the backend for the newest version of the app or of a firmware, then reports the answer to
 * an UpdateCallback. Both checks go through check, which parses the answer and lets a Newer decide
 * whether it beats the installed version. An app check that finds a newer version stores it in
 * latestApp, which downloadApk then needs. So checkAppNewVersion must succeed before downloadApk
 * does anything. At most one update dialog is held at a time.
 */
package com.dallelin.flowercare.utils.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

import java.io.IOException;

import okhttp3.Call;

/** Asks the backend for the newest app or firmware version, offers it and downloads the app. */
public class UpdateManager {

    /**
     * Created when the class loads and shared by all callers, so latestApp and dialog are shared
     * as well.
     */
    private static final UpdateManager instance = new UpdateManager();
    /**
     * Set only by a successful app check; firmware checks leave it alone.
     */
    private UpdateAppEntity latestApp;
    private AlertDialog dialog;

    public static UpdateManager getInstance() {
        return instance;
    }

    /**
     * Checks "software"; for an installed code of 41, a server code of 42 is newer, and 41 gives
     * ALREADY_LATEST.
     */
    public void checkAppNewVersion(final int versionCode, final UpdateCallback callback) {
        JSONObject params = new JSONObject();
        params.put("type", "software");
        check(params, callback, new Newer() {
            @Override
            public boolean test(UpdateAppEntity entity) {
                return entity.getVersion_code() > versionCode;
            }
        }, true);
    }

    /**
     * Sends the model, and compares the answer only with the firmware's version code.
     */
    public void checkHardwareNewVersion(int appVersionCode, final int firmwareVersionCode, String model, UpdateCallback callback) {
        JSONObject params = new JSONObject();
        params.put("type", "hardware");
        params.put("model", model);
        check(params, callback, new Newer() {
            @Override
            public boolean test(UpdateAppEntity entity) {
                return entity.getVersion_code() > firmwareVersionCode;
            }
        }, false);
    }

    interface Newer {
        boolean test(UpdateAppEntity entity);
    }

    /**
     * A GET on "app/version"; app tells whether a newer answer should be kept for downloadApk.
     */
    private void check(JSONObject params, final UpdateCallback callback, final Newer newer, final boolean app) {
        ApiClient.postDevice("app", "GET", "version", params, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity data = ApiClient.parseData(null, response);
                // Any status other than 100, or an answer that cannot be parsed, gives a null
                // entity and REQUEST_FAILED.
                UpdateAppEntity entity = data == null || data.getStatus() != 100 ? null
                        : JsonUtils.parseObject(data.getData(), UpdateAppEntity.class);
                if (entity == null) {
                    callback.onFaild(UpdateCode.REQUEST_FAILED);
                } else if (newer.test(entity)) {
                    if (app) {
                        latestApp = entity;
                    }
                    callback.onSuccess(entity);
                } else {
                    callback.onFaild(UpdateCode.ALREADY_LATEST);
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                // A network failure is reported the same way as a bad answer.
                callback.onFaild(UpdateCode.REQUEST_FAILED);
            }
        });
    }

    /** Offers the update; type is "software" or "hardware". */
    public void showUpdateDialog(Context context, UpdateAppEntity entity, String type, final View.OnClickListener listener) {
        // Dismisses any earlier dialog first, so only one stays open and tracked.
        clearDialog();
        dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.update_found, entity.getVersion_name()))
                .setMessage(entity.getDescription())
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The listener gets a null view, so it must not rely on the view argument.
                        listener.onClick(null);
                    }
                })
                .show();
    }

    public void clearDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /** Downloads the newest app found by the last check, through the system's download manager. */
    public void downloadApk(Context context, String appName) {
        // Without a stored newer app or its address, this returns without downloading.
        if (latestApp == null || latestApp.getUrl() == null) {
            return;
        }
        // The system download manager saves the file as appName.apk in the app's own external
        // downloads folder.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(latestApp.getUrl()))
                .setTitle(appName)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, appName + ".apk");
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
