/*
 * Loads the user's plants once and keeps those whose isBind flag is not true, in two parallel
 * lists: the aliases shown and the tids used. A tap PUTs that tid onto the device at
 * AppConfig.mac. The reply must parse into a BindDevicesEntity. Then a DeviceEvent is posted and
 * the entity is returned as "newBindDevicesEntity". The empty-state text appears when no unbound
 * plant is left.
 */
package com.dallelin.flowercare.activitys.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.entity.BindDevicesEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.DeviceEvent;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

/**
 * 切换植物: puts one of the user's plants that is on no device onto the device now shown
 * (AppConfig.mac); RESULT_OK carries "newBindDevicesEntity".
 */
public class SwitchPlantActivity extends BaseActivity {

    /**
     * names and tids share indexes; a tapped position takes the tid at that same position.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> tids = new ArrayList<>();
    private ArrayAdapter<String> plantAdapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_plant);
    }

    @Override
    protected void initTitleBar() {
        setTitleWithBack(R.string.switch_plant_title);
    }

    @Override
    protected void initView() {
        emptyView = (TextView) findViewById(R.id.switch_plant_tv_empty);
        ListView plantList = (ListView) findViewById(R.id.switch_plant_lv_plants);
        plantAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        plantList.setAdapter(plantAdapter);
        plantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchTo(tids.get(position));
            }
        });
    }

    @Override
    protected void initData() {
        // A null param makes this a plain GET of the user's plants.
        ApiClient.postDevice("device", "GET", "plant", null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity entity = ApiClient.parseData(context, response);
                if (entity == null || entity.getStatus() != 100) {
                    showToast(R.string.network_get_data_failed);
                    return;
                }
                JSONArray plants = JSON.parseArray(entity.getData());
                for (int i = 0; plants != null && i < plants.size(); i++) {
                    JSONObject plant = plants.getJSONObject(i);
                    // getBooleanValue gives false for a missing flag, so plants without isBind are
                    // listed too.
                    if (!plant.getBooleanValue("isBind")) {
                        names.add(plant.getString("alias"));
                        tids.add(plant.getString("tid"));
                    }
                }
                plantAdapter.notifyDataSetChanged();
                // Set only on the success path; after a failed load, neither the list nor the
                // empty text changes.
                emptyView.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFail(Call call, IOException e) {
                showToast(R.string.network_request_failed);
            }
        });
    }

    private void switchTo(String tid) {
        JSONObject param = new JSONObject();
        param.put("tid", tid);
        ApiClient.showDialog(activity);
        // The device address goes into the path, and the chosen tid goes in the body.
        ApiClient.postDevice("ble", "PUT", "device/" + AppConfig.mac + "/plant", param, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity entity = ApiClient.parseData(context, response);
                // A non-100 status and data that doesn't parse lead to the same "change failed"
                // message.
                BindDevicesEntity device = entity == null || entity.getStatus() != 100 ? null
                        : JsonUtils.parseObject(entity.getData(), BindDevicesEntity.class);
                if (device == null) {
                    showToast(R.string.changed_failed);
                    return;
                }
                // The event is posted before the result is set and the screen closes.
                EventBus.getDefault().post(new DeviceEvent());
                // The entity goes in as an extra, so BindDevicesEntity must be Serializable or
                // Parcelable for this putExtra to compile.
                setResult(RESULT_OK, new Intent().putExtra("newBindDevicesEntity", device));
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
