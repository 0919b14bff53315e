/*
 * Shows the device address, battery and firmware from AppConfig, with a red point when an update
 * entity was passed in. It offers two actions. Update opens CheckUpdateActivity with that same
 * entity under request code 2011, and its RESULT_OK is forwarded before this screen closes. Unbind
 * sends a DELETE for the device. On status 100 it posts a DeviceEvent and returns result code 104.
 */
package com.dallelin.flowercare.activitys.devicesetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.device.CheckUpdateActivity;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.DeviceEvent;
import com.dallelin.flowercare.utils.update.UpdateAppEntity;
import com.dallelin.hhcc_common.base.BaseActivity;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import okhttp3.Call;

/**
 * A device's settings: battery and firmware as last read, the firmware update (extra
 * "UpdateAppEntity" when one was found) and unbinding. Returns 104 once unbound, RESULT_OK once
 * the firmware update was started.
 */
public class FlowerCareSettingsActivity extends BaseActivity {

    /**
     * Null when the caller knew of no update.
     */
    private UpdateAppEntity updateEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);
    }

    @Override
    protected void initView() {
        updateEntity = (UpdateAppEntity) getIntent().getSerializableExtra("UpdateAppEntity");
        setTitleWithBack(R.string.button_setting);
        ((TextView) findViewById(R.id.device_settings_tv_mac)).setText(AppConfig.mac);
        ((TextView) findViewById(R.id.device_settings_tv_battery)).setText(getString(R.string.device_battery, AppConfig.battery));
        ((TextView) findViewById(R.id.device_settings_tv_firmware)).setText(getString(R.string.device_firmware, AppConfig.firmwareVersion));
        // The red point shows only when an update entity was passed in.
        findViewById(R.id.device_settings_iv_redpoint).setVisibility(updateEntity == null ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.device_settings_tv_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FlowerCareSettingsActivity.this, CheckUpdateActivity.class);
                // A null entity is passed on as well, so CheckUpdateActivity then checks for a
                // version itself.
                intent.putExtra("UpdateAppEntity", updateEntity);
                startActivityForResult(intent, 2011);
            }
        });
        findViewById(R.id.device_settings_btn_unbind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbind();
            }
        });
    }

    private void unbind() {
        // No progress dialog is shown here; the screen closes only from the reply.
        ApiClient.postDevice("ble", "DELETE", "device/" + AppConfig.mac, null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity entity = ApiClient.parseData(context, response);
                // Any status other than 100 keeps the device bound and the screen open.
                if (entity == null || entity.getStatus() != 100) {
                    showToast(R.string.network_request_failed);
                    return;
                }
                EventBus.getDefault().post(new DeviceEvent());
                // 104 is a custom code, different from RESULT_OK, so callers can tell an unbind
                // from a started firmware update.
                setResult(104);
                finish();
            }

            @Override
            public void onFail(Call call, IOException e) {
                showToast(R.string.network_request_failed);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the update screen's RESULT_OK closes this one; cancelling there returns here.
        if (requestCode == 2011 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
