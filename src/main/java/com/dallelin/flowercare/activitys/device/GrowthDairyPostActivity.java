/*
 * Turns the title bar's right view into a send action. post() checks the trimmed text and POSTs it
 * to the diary path built from AppConfig.plantId. It closes with RESULT_OK only on status 100. Any
 * failure keeps the screen and the typed text, so the entry can be sent again.
 */
package com.dallelin.flowercare.activitys.device;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.hhcc_common.base.BaseActivity;

import java.io.IOException;

import okhttp3.Call;

/**
 * 写成长日记: writes an entry into the diary of the shown device's plant (AppConfig.plantId);
 * RESULT_OK once it is saved.
 */
public class GrowthDairyPostActivity extends BaseActivity {

    private EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_dairy_post);
    }

    @Override
    protected void initTitleBar() {
        setTitleWithBack(R.string.growth_dairy_post_title);
        // The title bar's optional right view is given the send text, made visible and wired to
        // post().
        TextView postView = (TextView) findViewById(R.id.title_bar_more);
        postView.setText(R.string.growth_dairy_post_send);
        postView.setVisibility(View.VISIBLE);
        postView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    @Override
    protected void initView() {
        contentEdit = (EditText) findViewById(R.id.growth_dairy_post_et_content);
    }

    private void post() {
        String content = contentEdit.getText().toString().trim();
        // Text made only of whitespace counts as empty, and no request is made.
        if (TextUtils.isEmpty(content)) {
            showToast(R.string.growth_dairy_post_empty);
            return;
        }
        JSONObject param = new JSONObject();
        param.put("content", content);
        ApiClient.showDialog(activity);
        // plantId is read when sending: plantId 12 gives "plant/12/diary".
        ApiClient.postDevice("ble", "POST", "plant/" + AppConfig.plantId + "/diary", param, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity entity = ApiClient.parseData(context, response);
                // A non-100 status or an unparsed reply shows a generic error and leaves the
                // screen open.
                if (entity == null || entity.getStatus() != 100) {
                    showToast(R.string.network_get_data_failed);
                    return;
                }
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFail(Call call, IOException e) {
                showToast(R.string.network_request_failed);
            }

            @Override
            public void onFinish() {
                // Closes the dialog opened before the request.
                ApiClient.cancelDialog();
            }
        });
    }
}
