/*
 * Loads the user's bound devices from the backend and shows them through a SimpleAdapter. It
 * rebuilds two parallel lists on each load: the device objects and their display rows. A tap looks
 * up the device by its row position, checks the location permission, and either launches the
 * matching device screen or parks the device until the permission result arrives. Launching writes
 * the device's MAC and model into the shared AppConfig fields and starts the screen for a result.
 * The list reloads when that screen returns or a DeviceEvent arrives.
 */
package com.dallelin.flowercare.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.home.FlowerCareActivity;
import com.dallelin.flowercare.activitys.home.FlowerPotActivity;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.entity.BindDevicesEntity;
import com.dallelin.flowercare.entity.PlantEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.DeviceEvent;
import com.dallelin.hhcc_common.base.BaseFragment;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 设备页: the user's bound devices. A tap opens the sensor or pot screen by the device's model,
 * once the location permission Bluetooth needs is granted (request 9, forwarded by the main screen).
 */
public class DeviceFragment extends BaseFragment {

    /**
     * The only model that opens the pot screen and gets the pot label; every other model opens the
     * sensor screen.
     */
    private static final String POT_MODEL = "hhcc.bleflowerpot.v2";
    /**
     * Lets onActivityResult tell a return from a device screen apart from other results.
     */
    private static final int REQUEST_DEVICE = 2040;

    /**
     * Kept index-aligned with rows, since a tap at row position i opens devices.get(i); both lists
     * must be rebuilt together.
     */
    private final List<BindDevicesEntity> devices = new ArrayList<>();
    /**
     * Keys "name" and "info" must match the from-array given to the adapter, or the rows show
     * blank text.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter deviceAdapter;
    private TextView emptyView;
    /**
     * Holds the tapped device while the permission request is open; it is cleared once the result
     * is handled.
     */
    private BindDevicesEntity pendingDevice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    protected void initView() {
        emptyView = (TextView) rootView.findViewById(R.id.device_tv_empty);
        // The adapter keeps a reference to this rows list, so loads change rows in place and
        // notify the adapter instead of replacing the list.
        deviceAdapter = new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "info"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView listView = (ListView) rootView.findViewById(R.id.device_lv_devices);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDevice(devices.get(position));
            }
        });
    }

    @Override
    protected void initData() {
        loadDevices();
    }

    private void loadDevices() {
        // Asks the backend for the device list; the answer arrives in the callback below.
        ApiClient.postDevice("ble", "GET", "device", null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity entity = ApiClient.parseData(activity, response);
                // Only status 100 counts as success; a null envelope or any other status gives a
                // null list.
                List<BindDevicesEntity> list = entity == null || entity.getStatus() != 100 ? null
                        : JsonUtils.parseArray(entity.getData(), BindDevicesEntity.class);
                // A failed load keeps the old rows and shows no message; the isAlive check skips
                // UI work when the fragment ended while the request was running.
                if (list == null || !isAlive) {
                    return;
                }
                // Clearing before addAll replaces the list, so reloads never pile up duplicate
                // entries.
                devices.clear();
                devices.addAll(list);
                rows.clear();
                for (BindDevicesEntity device : devices) {
                    PlantEntity plant = device.getPlant();
                    Map<String, String> row = new HashMap<>();
                    // Title choice: with no plant, the device name; with a plant but an empty
                    // alias, the plant's display pid; otherwise the alias.
                    row.put("name", plant == null ? device.getName()
                            : TextUtils.isEmpty(plant.getAlias()) ? plant.getDisplay_pid() : plant.getAlias());
                    // The subtitle is the model label, two spaces, then the MAC, e.g. the
                    // flowerpot label followed by "  " and the address.
                    row.put("info", getString(POT_MODEL.equals(device.getModel()) ? R.string.device_flowerpot_name
                            : R.string.device_flowercare_name) + "  " + device.getMac());
                    rows.add(row);
                }
                deviceAdapter.notifyDataSetChanged();
                // The empty text shows only when the list has zero rows.
                emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFail(Call call, IOException e) {
                // Shows the toast only while the fragment is alive, because showing it needs a
                // live context.
                if (isAlive) {
                    showToast(R.string.network_request_failed);
                }
            }
        });
    }

    /**
     * Bluetooth scanning needs fine location, so no device screen opens until this permission is
     * granted.
     */
    private void openDevice(BindDevicesEntity device) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startDevice(device);
        } else {
            pendingDevice = device;
            // The request goes through the activity, so its result lands there and reaches this
            // fragment only when forwarded; code 9 must match the check in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 9);
        }
    }

    private void startDevice(BindDevicesEntity device) {
        // Overwrites the shared MAC and model with this device's values before the screen starts.
        AppConfig.mac = device.getMac();
        AppConfig.deviceModel = device.getModel();
        Intent intent = new Intent(activity, POT_MODEL.equals(device.getModel()) ? FlowerPotActivity.class : FlowerCareActivity.class);
        intent.putExtra("BindDevicesEntity", device);
        // Every launch from this list passes the same fixed mode value, 90001.
        intent.putExtra("mode", 90001);
        startActivityForResult(intent, REQUEST_DEVICE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other request codes, and also a result that arrives when no device is waiting,
        // so nothing opens twice.
        if (requestCode != 9 || pendingDevice == null) {
            return;
        }
        // Only the first result is read because one permission was asked for; an empty array, as
        // from a cancelled request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDevice(pendingDevice);
        } else {
            showToast(R.string.device_need_location);
        }
        // Cleared after both outcomes, so a later result cannot relaunch a stale device.
        pendingDevice = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code triggers a reload, since the device screen may have changed the binding
        // or the plant.
        if (requestCode == REQUEST_DEVICE) {
            loadDevices();
        }
    }

    /**
     * Reloads whenever a DeviceEvent is delivered to this subscriber.
     */
    @Subscribe
    public void onDeviceEvent(DeviceEvent event) {
        loadDevices();
    }
}
