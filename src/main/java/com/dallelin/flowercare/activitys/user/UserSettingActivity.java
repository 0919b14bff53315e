/*
 * Hosts the settings list and the logout button. initData starts a background version check; on
 * success it sets hasNewVersion and marks the about row at index 3, and the flag is later passed
 * to AboutActivityMainland as "hasNewSoftware". Row taps, chosen by menu position, open the store
 * page, the agreement and privacy web pages, the about page, data management or group management.
 * Logout first asks for confirmation in a MaterialDialog, then logs out through LoginUtils,
 * returns RESULT_OK to the caller and finishes.
 */
package com.dallelin.flowercare.activitys.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dallelin.flowercare.utils.update.UpdateCallback;
import com.dallelin.flowercare.utils.update.UpdateManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.utils.LoginUtils;
import com.dallelin.flowercare.utils.update.UpdateAppEntity;
import com.dallelin.flowercare.view.settting.ListSettingView;
import com.dallelin.hhcc_common.base.BaseActivity;

import com.dallelin.flowercare.listener.OnItemClickListener;

import com.dallelin.hhcc_common.base.utils.AppLog;
import com.dallelin.flowercare.utils.ToastUtils;

import com.dallelin.flowercare.utils.ResourceUtils;
import com.dallelin.flowercare.utils.WebNavigator;

/**
 * 个人中心，设置界面
 */
public class UserSettingActivity extends BaseActivity {

    public ListSettingView settingsListView;
    public Button logoutButton;
    /**
     * Stays false until the async check succeeds. If the about row is tapped before the check
     * returns, the about page shows the "latest" state.
     */
    public boolean hasNewVersion = false;

    @Override
    public void initTitleBar() {
        setupTitleBar(findViewById(R.id.title_bar));

        ((TextView) findViewById(R.id.title_bar_title)).setText(R.string.button_setting);
        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initView() {
        settingsListView = (ListSettingView) findViewById(R.id.usercenter_lsv_setting);
        settingsListView.inflate(R.menu.user_setting_menu);

        logoutButton = (Button) findViewById(R.id.usercenter_btn_quit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);
    }

    @Override
    public void initData() {
        checkAppVersion();
    }

    @Override
    public void initListener() {
        settingsListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {

                // Positions must follow the item order in R.menu.user_setting_menu, and index 3
                // must stay the about row that checkAppVersion marks.
                switch (position) {
                    case 0://去评分
                        // The market scheme is handled by whichever store app is installed,
                        // pointed at this app's own package name. FLAG_ACTIVITY_NEW_TASK starts it
                        // in its own task.
                        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // When no app handles the URI, startActivity throws; the exception is
                        // caught and a toast says no app market is available.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showShortToast(activity, ResourceUtils.getString(R.string.toast_not_app_market));
                        }
                        break;
                    case 1://使用协议
                        WebNavigator.startWebActivity(activity, "https://instruction.vendor.example/agreement.html");
                        break;

                    case 2://隐私声明
                        WebNavigator.startWebActivity(activity, "https://instruction.vendor.example/privacy.html");
                        break;

                    case 3://关于我们
                        Intent aboutIntent = new Intent(activity, AboutActivityMainland.class);
                        // Passes the result of checkAppVersion so the about page can show its red
                        // dot without checking again.
                        aboutIntent.putExtra("hasNewSoftware", hasNewVersion);
                        startActivity(aboutIntent);
                        break;
                    case 4://清除缓存
                        showToastMessage(ResourceUtils.getString(R.string.clear_compelete));
                        break;
                    case 5://数据管理
                        Intent dataIntent = new Intent(activity, DeleteOrDownloadDataActivity.class);
                        startActivity(dataIntent);
                        break;
                    // Opens group management; execution then continues into default, which only
                    // breaks.
                    case 6:
                        Intent groupIntent = new Intent(activity, ManageGroupActivity.class);
                        startActivity(groupIntent);
                    default:
                        break;

                }
            }

            @Override
            public boolean onItemLongClick(View v, int position) {
                return false;
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(activity)
                        .content(R.string.dialog_logout_tip)
                        .negativeText(R.string.button_cancel)
                        .positiveText(R.string.button_confirm)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Runs only for the positive button; cancel just closes the
                                // dialog.
                                LoginUtils.getInstance().logout();
                                // RESULT_OK lets the calling screen detect the logout once this
                                // activity finishes.
                                setResult(RESULT_OK);//处理登出后的状态
                                finish();
                            }
                        }).show();
            }
        });
    }

    /**
     * 检测是否有新版本
     */
    public final void checkAppVersion() {
        // Uses the same build number 10164 as the about page. Any success counts as a newer
        // version, and the entity's contents are not read.
        UpdateManager.getInstance().checkAppNewVersion(10164, new UpdateCallback() {
            @Override
            public void onSuccess(UpdateAppEntity updateAppEntity) {
                hasNewVersion = true;
                settingsListView.updateChecked(3, true);
            }

            @Override
            public void onFaild(int errCode) {
                // Every failure is only logged, including the already-latest code the about page
                // handles separately, so hasNewVersion stays false and row 3 stays unmarked.
                AppLog.w("获取软件最新版本信息失败 errCode:" + errCode);
            }
        });

    }

}
