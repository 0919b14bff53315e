/*
 * Searches the plant base by name and keeps the results in two parallel lists: names, shown by the
 * ArrayAdapter, and pids. Tapping a row starts FinishAddFlowerActivity for that pid under request
 * code 2008. It adds the device mac only when EditPlantInfoActivity started this screen for a
 * result. A RESULT_OK from that screen is passed back with its data unchanged, and this screen
 * closes.
 */
package com.dallelin.flowercare.activitys.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.utils.language.LanguageUtils;
import com.dallelin.hhcc_common.base.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

/**
 * 手动搜索植物: search the plant base by name and add the chosen plant. Started from the device's
 * plant editor it replaces that device's plant.
 */
public class SearchPlantActivity extends BaseActivity {

    private EditText nameEdit;
    private ListView resultList;
    /**
     * names and pids share indexes, so the same position is the same plant. Both are cleared and
     * filled together.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<Integer> pids = new ArrayList<>();
    private ArrayAdapter<String> resultAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_plant);
    }

    @Override
    protected void initTitleBar() {
        setTitleWithBack(R.string.search_plant_title);
    }

    @Override
    protected void initView() {
        nameEdit = (EditText) findViewById(R.id.search_plant_et_name);
        resultList = (ListView) findViewById(R.id.search_plant_lv_result);
        // The adapter shows the names list itself, so changes to it appear after
        // notifyDataSetChanged.
        resultAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        resultList.setAdapter(resultAdapter);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.search_plant_bt_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(nameEdit.getText().toString().trim());
            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // Put as Serializable because FinishAddFlowerActivity reads it back with
                // getSerializable.
                bundle.putSerializable("plantId", pids.get(position));
                Intent intent = new Intent(context, FinishAddFlowerActivity.class);
                intent.putExtras(bundle);
                // getCallingActivity is non-null only when this screen was started for a result,
                // so a plain start never adds a mac.
                if (getCallingActivity() != null
                        && EditPlantInfoActivity.class.getName().equals(getCallingActivity().getClassName())) {
                    intent.putExtra("mac", AppConfig.mac);
                }
                startActivityForResult(intent, 2008);
            }
        });
    }

    private void search(String name) {
        // The button trims the text first, so whitespace-only input also lands here and sends no
        // request.
        if (name.isEmpty()) {
            showToast(R.string.search_plant_empty_name);
            return;
        }
        JSONObject param = new JSONObject();
        param.put("name", name);
        param.put("lang", LanguageUtils.getPlantLanguage());
        ApiClient.showDialog(activity);
        ApiClient.postDevice("pkb", "GET", "plant/search", param, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity entity = ApiClient.parseData(context, response);
                if (entity == null || entity.getStatus() != 100) {
                    showToast(R.string.network_get_data_failed);
                    return;
                }
                // The lists are cleared only after a successful reply, so a failed search keeps
                // the earlier results.
                names.clear();
                pids.clear();
                JSONArray plants = JSON.parseArray(entity.getData());
                // A null array, for example from missing data, gives zero rows instead of an
                // exception.
                for (int i = 0; plants != null && i < plants.size(); i++) {
                    names.add(plants.getJSONObject(i).getString("display_pid"));
                    pids.add(plants.getJSONObject(i).getInteger("pid"));
                }
                resultAdapter.notifyDataSetChanged();
                // Checked after the lists were cleared, so an empty reply also empties the list
                // shown.
                if (names.isEmpty()) {
                    showToast(R.string.search_plant_no_result);
                }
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed add leaves the results open, so another plant can be picked.
        if (requestCode == 2008 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
