/*
 * Makes two requests. initData loads the plant detail for plantId and fills the name, the category
 * and a default alias. The finish button calls addPlant, which posts pid, alias and an optional
 * mac. mac decides both what is sent and whether the result carries a bound device and posts a
 * DeviceEvent. If the detail can't be loaded, the screen closes, because there would be nothing to
 * add.
 */
package com.dallelin.flowercare.activitys.device;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.entity.BindDevicesEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.DeviceEvent;
import com.dallelin.flowercare.utils.language.LanguageUtils;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import okhttp3.Call;

/**
 * 完成添加植物: shows the plant with Bundle "plantId", takes an alias and adds the plant (to the
 * device named by extra "mac", if any); RESULT_OK carries "newBindDevicesEntity" for a device.
 */
public class FinishAddFlowerActivity extends BaseActivity {

    private TextView nameView;
    private TextView categoryView;
    private EditText aliasEdit;
    /**
     * Boxed, as it is read from the Bundle; it is sent unchanged in both requests.
     */
    private Integer plantId;
    /**
     * Null or empty means the plant is added without a device.
     */
    private String mac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_add_flower);
    }

    @Override
    protected void initTitleBar() {
        setTitleWithBack(R.string.finish_add_flower_title);
    }

    @Override
    protected void initView() {
        nameView = (TextView) findViewById(R.id.finish_add_tv_name);
        categoryView = (TextView) findViewById(R.id.finish_add_tv_category);
        aliasEdit = (EditText) findViewById(R.id.finish_add_et_alias);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.finish_add_bt_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPlant();
            }
        });
    }

    @Override
    protected void initData() {
        // Read as Serializable from the extras Bundle, matching how SearchPlantActivity puts it
        // with putSerializable.
        plantId = (Integer) getIntent().getExtras().getSerializable("plantId");
        mac = getIntent().getStringExtra("mac");
        JSONObject param = new JSONObject();
        param.put("pid", plantId);
        param.put("lang", LanguageUtils.getPlantLanguage());
        // Looks the plant up in the plant language chosen by LanguageUtils.
        ApiClient.postDevice("pkb", "GET", "plant/detail", param, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity entity = ApiClient.parseData(context, response);
                // Status 100 is the only success; any other status, or data that doesn't parse,
                // becomes null.
                JSONObject plant = entity == null || entity.getStatus() != 100 ? null : JsonUtils.parseObject(entity.getData());
                if (plant == null) {
                    showToast(R.string.finish_add_flower_unknown);
                    finish();
                    return;
                }
                nameView.setText(plant.getString("display_pid"));
                JSONObject basic = plant.getJSONObject("basic");
                // The category comes from the nested "basic" object, or is empty when that object
                // is absent.
                categoryView.setText(basic == null ? "" : basic.getString("category"));
                // The alias is prefilled with the display name, so the user can keep it as it is.
                aliasEdit.setText(plant.getString("display_pid"));
            }

            @Override
            public void onFail(Call call, IOException e) {
                showToast(R.string.network_request_failed);
            }
        });
    }

    private void addPlant() {
        String alias = aliasEdit.getText().toString().trim();
        // An alias that is empty after trimming falls back to the shown name, so "   " is sent as
        // the plant's display name.
        if (TextUtils.isEmpty(alias)) {
            alias = nameView.getText().toString();
        }
        JSONObject param = new JSONObject();
        param.put("pid", plantId);
        param.put("alias", alias);
        // The mac key is sent only for a non-empty address, so the same request works without a
        // device.
        if (!TextUtils.isEmpty(mac)) {
            param.put("mac", mac);
        }
        // The dialog opened here is closed in onFinish.
        ApiClient.showDialog(activity);
        ApiClient.postDevice("ble", "POST", "plant", param, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity entity = ApiClient.parseData(context, response);
                if (entity == null || entity.getStatus() != 100) {
                    // Shows the server's message when a reply was parsed, and a generic text when
                    // it wasn't.
                    showToast(entity == null ? getString(R.string.network_get_data_failed) : entity.getMessage());
                    return;
                }
                Intent data = new Intent();
                if (!TextUtils.isEmpty(mac)) {
                    // Only in the device case is the reply parsed into a BindDevicesEntity and a
                    // DeviceEvent posted on the default EventBus.
                    data.putExtra("newBindDevicesEntity", JsonUtils.parseObject(entity.getData(), BindDevicesEntity.class));
                    EventBus.getDefault().post(new DeviceEvent());
                }
                // RESULT_OK is set in both cases; without a mac the intent carries no extras.
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFail(Call call, IOException e) {
                showToast(R.string.network_request_failed);
            }

            @Override
            public void onFinish() {
                ApiClient.cancelDialog();
            }
        });
    }
}
