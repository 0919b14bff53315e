/*
 * Lets the user change their nickname. The screen shows the portrait and current name taken from
 * the intent, and the save button sends the trimmed new name to the backend. A status of 100
 * stores the token returned with it and closes the screen with RESULT_OK. Status 302, any other
 * reply or a network failure keeps the screen open with a message in the tip line.
 */
package com.dallelin.flowercare.activitys.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.utils.ImageLoader;
import com.dallelin.flowercare.utils.LoginUtils;
import com.dallelin.flowercare.view.fresco.AppDraweeView;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

import java.io.IOException;

import okhttp3.Call;

/** Edits the user's nickname ("name"; "portrait" is shown); RESULT_OK once the backend took it. */
public class EditUserInfoActivitiy extends BaseActivity {

    public EditText nickEdit;
    public TextView tipText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);
    }

    @Override
    protected void initView() {
        setTitleWithBack(R.string.edit_user_info_title);
        ImageLoader.displayImageDP(getIntent().getStringExtra("portrait"), (AppDraweeView) findViewById(R.id.edit_user_adv_portrait), 80);
        nickEdit = findViewById(R.id.edit_user_et_nick);
        nickEdit.setText(getIntent().getStringExtra("name"));
        tipText = findViewById(R.id.edit_user_tv_tip);
        findViewById(R.id.edit_user_bt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Trimming means a name made only of spaces counts as empty and is rejected before any
        // request is made.
        String nick = nickEdit.getText().toString().trim();
        if (nick.isEmpty()) {
            tipText.setText(R.string.nick_empty);
            return;
        }
        JSONObject params = new JSONObject();
        // Only the new name is sent, under the key new_nick, as a PUT on the user path.
        params.put("new_nick", nick);
        ApiClient.postDevice("user", "PUT", "user", params, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity data = ApiClient.parseData(activity, response);
                // Success is status 100. The data must be a JSON object holding "token", which
                // replaces the stored token through LoginUtils before the result is set.
                if (data != null && data.getStatus() == 100) {
                    LoginUtils.getInstance().updateToken(JsonUtils.parseObject(data.getData()).getString("token"));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // A reply that fails to parse counts as a failure. Status 302 is shown as a
                    // name already taken, and every other status as a general failure.
                    tipText.setText(data != null && data.getStatus() == 302 ? R.string.nick_taken : R.string.changed_failed);
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                // Only a transport failure arrives here; the typed name stays in the field for
                // another try.
                tipText.setText(R.string.network_error);
            }
        });
    }
}
