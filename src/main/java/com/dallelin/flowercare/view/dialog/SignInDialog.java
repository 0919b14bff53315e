/*
 * In onCreate, loads the sign-in layout and asks the BBS API whether the user has signed in today;
 * the answer sets the state text and, if already signed, disables the button. Tapping the button
 * posts the sign-in. On success the dialog shows signed, a toast shows the earned experience and
 * coins, and a UserInfoChangeEvent goes to the default EventBus. A network failure shows the
 * network error text.
 */
package com.dallelin.flowercare.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.entity.AwardEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.UserInfoChangeEvent;
import com.dallelin.flowercare.view.ExpCoinToast;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import okhttp3.Call;

/** The daily sign-in: tells whether today's sign-in is done, and signs in for its award. */
public class SignInDialog extends Dialog {

    /**
     * Both ApiClient.parseData and the award toast are given this activity.
     */
    private final Activity activity;
    private TextView stateText;
    private Button signButton;

    public SignInDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sign_in);
        stateText = findViewById(R.id.sign_in_tv_state);
        signButton = findViewById(R.id.sign_in_bt_sign);
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        findViewById(R.id.sign_in_bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ApiClient.postBBS("user", "GET", "user/attendance", null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity data = ApiClient.parseData(activity, response);
                // Only a parsed response with status 100 updates the view; any other reply leaves
                // the state text as laid out.
                if (data != null && data.getStatus() == 100) {
                    showSigned(JsonUtils.parseObject(data.getData()).getBooleanValue("isSign"));
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                stateText.setText(R.string.network_error);
            }
        });
    }

    private void showSigned(boolean signed) {
        stateText.setText(signed ? R.string.sign_in_done : R.string.sign_in_not_yet);
        // The button is enabled only while the user has not signed, so a signed-in user cannot
        // post again from this dialog.
        signButton.setEnabled(!signed);
    }

    private void signIn() {
        // Disabled before the request so repeated taps cannot send more sign-ins while one is
        // pending.
        signButton.setEnabled(false);
        ApiClient.postBBS("user", "POST", "user/attendance", null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data != null && data.getStatus() == 100) {
                    showSigned(true);
                    AwardEntity award = JsonUtils.parseObject(data.getData(), AwardEntity.class);
                    ExpCoinToast.showExpCoinToast(activity, "+" + award.getExp() + "经验", "+" + award.getCoin() + "花币");
                    EventBus.getDefault().post(new UserInfoChangeEvent());
                } else {
                    // For a non-100 reply, the dialog shows signed only when the status is 303;
                    // for other statuses or unparsable data the button is enabled again for
                    // another try.
                    showSigned(data != null && data.getStatus() == 303);
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                // Re-enabled so the user can retry after a network failure.
                signButton.setEnabled(true);
                stateText.setText(R.string.network_error);
            }
        });
    }
}
