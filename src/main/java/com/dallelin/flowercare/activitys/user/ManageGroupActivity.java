/*
 * Shows the user's device groups. When data is loaded, the screen asks the backend for user/groups
 * and adds one text row per group name. The response data must be a JSON array of strings. Null
 * data or a null parse result leaves the page empty, and a network failure shows a toast instead.
 */
package com.dallelin.flowercare.activitys.user;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;

/** The user's device groups, as the backend keeps them. */
public class ManageGroupActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_page);
    }

    @Override
    protected void initView() {
        setTitleWithBack(R.string.manage_group_title);
    }

    @Override
    protected void initData() {
        // The GET needs no parameters, so null is passed.
        ApiClient.postDevice("user", "GET", "user/groups", null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity data = ApiClient.parseData(activity, response);
                List<String> groups = data == null ? null : JsonUtils.parseArray(data.getData(), String.class);
                // Rows are appended to whatever the list layout already holds, so each successful
                // load adds its groups after any rows already there.
                LinearLayout list = findViewById(R.id.list_page_content);
                if (groups != null) {
                    for (String group : groups) {
                        TextView row = (TextView) getLayoutInflater().inflate(R.layout.view_list_text_item, list, false);
                        row.setText(group);
                        list.addView(row);
                    }
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                showToast(getString(R.string.network_error));
            }
        });
    }
}
