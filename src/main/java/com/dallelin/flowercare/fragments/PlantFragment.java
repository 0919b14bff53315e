/*
 * Loads the user's plants from the backend into a rows list that a SimpleAdapter displays as alias
 * and info lines. The add button starts the add-plant screen for a result. The list is fetched
 * again after a successful add (RESULT_OK) or when a DeviceEvent arrives. Each load rebuilds the
 * rows in place and shows the empty text when there are none.
 */
package com.dallelin.flowercare.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.device.AddFlowerActivity;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.entity.PlantEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.DeviceEvent;
import com.dallelin.hhcc_common.base.BaseFragment;
import com.dallelin.hhcc_common.base.utils.DateUtils;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 植物页: the user's plants; "add" opens the QR scan and the list reloads when a plant was added
 * or the editor reports a change (DeviceEvent).
 */
public class PlantFragment extends BaseFragment {

    /**
     * Lets onActivityResult recognise a return from the add-plant screen.
     */
    private static final int REQUEST_ADD_FLOWER = 2030;

    /**
     * The adapter holds this list itself, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter plantAdapter;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_plant, container, false);
    }

    @Override
    protected void initView() {
        emptyView = (TextView) rootView.findViewById(R.id.plant_tv_empty);
        // Keys "alias" and "info" must match the keys put into each row map.
        plantAdapter = new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2,
                new String[]{"alias", "info"}, new int[]{android.R.id.text1, android.R.id.text2});
        ((ListView) rootView.findViewById(R.id.plant_lv_plants)).setAdapter(plantAdapter);
    }

    @Override
    protected void initListener() {
        rootView.findViewById(R.id.plant_bt_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so that a successful add can trigger a reload.
                startActivityForResult(new Intent(activity, AddFlowerActivity.class), REQUEST_ADD_FLOWER);
            }
        });
    }

    @Override
    protected void initData() {
        loadPlants();
    }

    private void loadPlants() {
        // Asks the backend for the plant list; the answer arrives in the callback below.
        ApiClient.postDevice("device", "GET", "plant", null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity entity = ApiClient.parseData(activity, response);
                // Only status 100 counts as success; a null envelope or any other status gives a
                // null list.
                List<PlantEntity> plants = entity == null || entity.getStatus() != 100 ? null
                        : JsonUtils.parseArray(entity.getData(), PlantEntity.class);
                // On a null list a toast shows and the old rows stay on screen.
                if (plants == null) {
                    showToast(getString(R.string.network_get_data_failed));
                    return;
                }
                // Clearing first makes each load a full replacement, so no rows repeat.
                rows.clear();
                for (PlantEntity plant : plants) {
                    Map<String, String> row = new HashMap<>();
                    row.put("alias", plant.getAlias());
                    // The info line fills the plant_list_info format with the display pid and the
                    // day derived from ctime.
                    row.put("info", getString(R.string.plant_list_info, plant.getDisplay_pid(), DateUtils.getDay(plant.getCtime())));
                    rows.add(row);
                }
                plantAdapter.notifyDataSetChanged();
                // The empty text is visible only when the list has zero rows.
                emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFail(Call call, IOException e) {
                // A failed request keeps the current rows and only shows a toast.
                showToast(getString(R.string.network_request_failed));
            }
        });
    }

    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        // Reloads on any DeviceEvent, such as the plant editor reporting a change.
        loadPlants();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reloads, so leaving the add screen without adding skips the request.
        if (requestCode == REQUEST_ADD_FLOWER && resultCode == android.app.Activity.RESULT_OK) {
            loadPlants();
        }
    }
}
