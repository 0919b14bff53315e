/*
 * Renders the about page and drives the in-app update flow. initData reads the "hasNewSoftware"
 * boolean extra, which UserSettingActivity sets from its own version check, to choose the update
 * hint text and red dot, and shows a fixed version label. Tapping a contact row copies a fixed
 * string to the clipboard. Tapping the update row calls checkForUpdate, which asks UpdateManager
 * for a newer build, shows its dialog, and downloads the APK once write-storage permission is
 * held. When permission has to be requested, storagePermissionRequestCode routes the grant back
 * into checkForUpdate, so the whole check runs again.
 */
package com.dallelin.flowercare.activitys.user;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallelin.flowercare.utils.permission.PermissionUtils;

import com.dallelin.flowercare.utils.update.UpdateCallback;
import com.dallelin.flowercare.utils.update.UpdateCode;
import com.dallelin.flowercare.utils.update.UpdateManager;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.utils.update.UpdateAppEntity;
import com.dallelin.hhcc_common.base.BaseActivity;

import com.dallelin.hhcc_common.base.utils.ClipboardUtils;
import com.dallelin.hhcc_common.base.utils.AppLog;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.utils.ResourceUtils;

/**
 * 大陆 关于我们
 */
public class AboutActivityMainland extends BaseActivity {
    public TextView weixinView;
    public TextView weiboView;
    public TextView customServiceView;
    public LinearLayout updateLayout;
    public TextView newVersionTipView;//新版本提示信息
    public TextView versionView;//app版本信息
    public ImageView newVersionRedPoint;//新版本红点
    /**
     * Request code that ties the storage permission request in checkForUpdate to the branch in
     * onRequestPermissionsResult; both places must use this same constant.
     */
    public final static int storagePermissionRequestCode = 10003;


    @Override
    public void initTitleBar() {
        setupTitleBar(findViewById(R.id.title_bar));

        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_bar_title)).setText(ResourceUtils.getString(R.string.activity_about_page_title));
    }

    @Override
    public void initView() {
        weixinView = findViewById(R.id.about_tv_weixin);
        weiboView = findViewById(R.id.about_tv_weibo);
        customServiceView = findViewById(R.id.about_tv_custom_service_mail);

        versionView = findViewById(R.id.about_tv_version);
        newVersionTipView = findViewById(R.id.about_tv_new_version_tip);
        newVersionRedPoint = findViewById(R.id.about_iv_new_version_red_point);

        updateLayout = findViewById(R.id.about_ll_update);

    }

    @Override
    public void initData() {
        // Defaults to false when the extra is absent, so opening this page without it shows the
        // "latest" text and hides the red dot.
        boolean hasNew = this.getIntent().getBooleanExtra("hasNewSoftware", false);
        if (hasNew) {
            newVersionTipView.setText(ResourceUtils.getString(R.string.activity_about_update_value_has_new));
            newVersionRedPoint.setVisibility(View.VISIBLE);
        } else {
            newVersionTipView.setText(ResourceUtils.getString(R.string.activity_about_update_value_latest));
            newVersionRedPoint.setVisibility(View.GONE);
        }

        // Formats the version name and build number into the prefix string. The build number 10164
        // here matches the one passed to checkAppNewVersion, so the label and the update check
        // refer to the same build.
        String version = getString(R.string.common_version_prefix, "3.6.0", 10164);
        versionView.setText(version);
    }

    @Override
    public void initListener() {
        weixinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each contact row copies its own string resource and shows a toast through
                // ClipboardUtils, using the application context.
                ClipboardUtils.copyToClipboardToast(getApplicationContext(), getString(R.string.activity_about_weixin_value));
            }
        });
        weiboView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardUtils.copyToClipboardToast(getApplicationContext(), getString(R.string.activity_about_weibo_value));
            }
        });
        customServiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardUtils.copyToClipboardToast(getApplicationContext(), getString(R.string.activity_about_cs_value));
            }
        });

        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForUpdate();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_mainland);
    }

    @Override
    public void onDestroy() {
        // Asks UpdateManager to clear its dialog before the activity is destroyed, since that
        // dialog was shown with this activity.
        UpdateManager.getInstance().clearDialog();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the storage request from checkForUpdate is handled here. On grant, the check
        // restarts from the network instead of resuming the earlier dialog; on denial, a dialog
        // explains how to enable storage access in settings.
        if (requestCode == storagePermissionRequestCode) {
            if (PermissionUtils.checkPermissionsResult(grantResults)) {
                checkForUpdate();
            } else {
                PermissionUtils.showPermissionDialog(activity, "更新固件需要开启[读写手机存储]权限\n请点击\"设置\"-\"权限管理\"-开启[读写手机存储]权限。");
            }
        }
    }

    public final void checkForUpdate() {
        // A progress dialog opens before the request and is cancelled first in both callbacks, so
        // it closes on success and on failure alike.
        ApiClient.showDialog(activity);
        UpdateManager.getInstance().checkAppNewVersion(10164, new UpdateCallback() {
            @Override
            public void onSuccess(UpdateAppEntity appEntity) {
                ApiClient.cancelDialog();
                UpdateManager.getInstance().showUpdateDialog(activity, appEntity, "software", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The download starts only when write-storage permission is already held;
                        // it uses the application context and passes the app name string.
                        if (PermissionUtils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            UpdateManager.getInstance().downloadApk(MyApplication.getAppContext(), ResourceUtils.getString(R.string.hhcc_app_name));
                        } else {
                            // Without the permission, a settings-guidance dialog appears when
                            // PermissionUtils.shouldShowRequestPermissionRationale returns true.
                            // Otherwise a system request is made with
                            // storagePermissionRequestCode, and its result comes back through
                            // onRequestPermissionsResult.
                            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                PermissionUtils.showPermissionDialog(activity, "更新App需要开启[读写手机存储]权限\n请点击\"设置\"-\"权限管理\"-开启[读写手机存储]权限。");
                            } else {
                                PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFaild(int errCode) {
                ApiClient.cancelDialog();
                // UpdateCode.ALREADY_LATEST is the only code shown as "already latest"; every
                // other code is reported to the user as a network failure. All codes are logged
                // with their value.
                if (errCode == UpdateCode.ALREADY_LATEST) {
                    showToastMessage("已经是最新版本");
                } else {
                    showToastMessage("请求失败，请检查网络");
                }
                AppLog.w("checkSoftwareUpdate errorCode:" + errCode);
            }
        });
    }
}
