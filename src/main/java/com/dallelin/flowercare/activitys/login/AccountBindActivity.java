/*
 * Lists the user's linked sign-in accounts, one text row each. The whole list arrives as the
 * serializable "accounts" extra of the launching intent, so the screen makes no request of its
 * own.
 */
package com.dallelin.flowercare.activitys.login;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.UserInfoEntity;
import com.dallelin.hhcc_common.base.BaseActivity;

import java.util.List;

/** The sign-in accounts linked to the user ("accounts"). */
public class AccountBindActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_page);
    }

    @Override
    protected void initView() {
        setTitleWithBack(R.string.account_bind_title);
        // The extra is cast without a check. When it is absent, the loop below is skipped and the
        // page stays empty.
        @SuppressWarnings("unchecked")
        List<UserInfoEntity.Account> accounts = (List<UserInfoEntity.Account>) getIntent().getSerializableExtra("accounts");
        LinearLayout list = findViewById(R.id.list_page_content);
        if (accounts != null) {
            for (UserInfoEntity.Account account : accounts) {
                TextView row = (TextView) getLayoutInflater().inflate(R.layout.view_list_text_item, list, false);
                // Each row is the account_bind_row string filled with the account's type first and
                // its nick second.
                row.setText(getString(R.string.account_bind_row, account.getType(), account.getNick()));
                list.addView(row);
            }
        }
    }
}
