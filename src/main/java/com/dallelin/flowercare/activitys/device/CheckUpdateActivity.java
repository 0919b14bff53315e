/*
 * Shows the current firmware version from AppConfig and finds a newer version, either from the
 * intent or by asking UpdateManager. A tap then sends it to the device over BLE. show() stores the
 * entity and only then reveals the update button, so the click handler runs with newVersion
 * already set. Success returns RESULT_OK and closes the screen. Failure keeps it open with a
 * reconnect hint.
 */
package com.dallelin.flowercare.activitys.device;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallelin.blesdk.HhccBleClient;
import com.dallelin.blesdk.callback.firmware.FirmwareVersionCallback;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.utils.update.UpdateAppEntity;
import com.dallelin.flowercare.utils.update.UpdateCallback;
import com.dallelin.flowercare.utils.update.UpdateManager;
import com.dallelin.hhcc_common.base.BaseActivity;

/**
 * The device's firmware against the newest one (extra "UpdateAppEntity", else asked for here).
 * The update hands the new firmware to the device (AppConfig.mac) and then returns RESULT_OK.
 */
public class CheckUpdateActivity extends BaseActivity {

    private TextView newView;
    private View updateButton;
    /**
     * Set only in show(); it stays null while no newer version is known.
     */
    private UpdateAppEntity newVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_update);
    }

    @Override
    protected void initView() {
        setTitleWithBack(R.string.device_check_update);
        ((TextView) findViewById(R.id.check_update_tv_current)).setText(getString(R.string.device_firmware, AppConfig.firmwareVersion));
        newView = (TextView) findViewById(R.id.check_update_tv_new);
        updateButton = findViewById(R.id.check_update_btn_update);
    }

    @Override
    protected void initListener() {
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the stored version's code and name for the device at AppConfig.mac; the
                // callback decides whether the screen closes.
                HhccBleClient.getInstance().updateFirmware(AppConfig.mac, newVersion.getVersion_code(), newVersion.getVersion_name(),
                        new FirmwareVersionCallback() {
                            @Override
                            public void onSuccess(int versionCode, String versionName) {
                                // FlowerCareSettingsActivity forwards this RESULT_OK and closes as
                                // well.
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onFaild(String errorMsg) {
                                // The screen stays open and the button stays visible, so the
                                // update can be tried again after reconnecting.
                                showToast(R.string.device_reconnect);
                            }
                        });
            }
        });
    }

    @Override
    protected void initData() {
        UpdateAppEntity entity = (UpdateAppEntity) getIntent().getSerializableExtra("UpdateAppEntity");
        // A version passed in by the caller skips the network check.
        if (entity != null) {
            show(entity);
            return;
        }
        // The query carries the current firmware code and the device model from AppConfig.
        UpdateManager.getInstance().checkHardwareNewVersion(3021, AppConfig.firmwareVersionCode, AppConfig.deviceModel, new UpdateCallback() {
            @Override
            public void onSuccess(UpdateAppEntity found) {
                show(found);
            }

            @Override
            public void onFaild(int errorCode) {
                // Any error code is shown as "already latest", and the update button stays hidden.
                newView.setText(R.string.activity_about_update_value_latest);
            }
        });
    }

    private void show(UpdateAppEntity entity) {
        newVersion = entity;
        // The text is the version line, then a newline, then the release description.
        newView.setText(getString(R.string.update_found, entity.getVersion_name()) + "\n" + entity.getDescription());
        updateButton.setVisibility(View.VISIBLE);
    }
}
