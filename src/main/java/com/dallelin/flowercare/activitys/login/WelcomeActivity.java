/*
 * Sends the user to the main screen when UserSession reports a login, and to the login screen
 * otherwise, passing along any extras the launch carried.
 */
package com.dallelin.flowercare.activitys.login;

import android.content.Intent;
import android.os.Bundle;


import com.dallelin.flowercare.MainlandMainActivity;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.utils.UserSession;
import com.dallelin.hhcc_common.base.BaseActivity;

/** The launcher: the login screen without a session, else the main screen, with the launch extras. */
public class WelcomeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }

    @Override
    public void initData() {
        Intent intent = new Intent(this, UserSession.isLoggedIn() ? MainlandMainActivity.class : MainlandLoginActivity.class);
        // Extras are copied only when the launch has some, since getExtras may return nothing to
        // forward.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing takes this screen off the back stack, so pressing back on the next screen does
        // not return here.
        finish();
    }
}
