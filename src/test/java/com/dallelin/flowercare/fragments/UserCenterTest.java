/*
 * Drives the user-center tab of the mainland main activity against the local backend under
 * Robolectric. Each test first calls open(), which logs in a user, gives them 12 coins on the
 * backend, opens the tab and waits for the first refresh to end, so the profile is loaded before
 * any assertion. open() fills the user, main and page fields, which the test and next() then
 * reuse. Robolectric only records activity starts, so tests read those intents and feed any
 * results back by hand.
 */
package com.dallelin.flowercare.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.MainlandMainActivity;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.WebViewActivity;
import com.dallelin.flowercare.activitys.login.AccountBindActivity;
import com.dallelin.flowercare.activitys.user.EditUserInfoActivitiy;
import com.dallelin.flowercare.activitys.user.UserSettingActivity;
import com.dallelin.flowercare.config.LightSettings;
import com.dallelin.flowercare.utils.CacheUtil;
import com.dallelin.flowercare.view.dialog.SignInDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.LocalBackend;

public class UserCenterTest extends AppTestBase {

    private LocalBackend.User user;
    private MainlandMainActivity main;
    private UserCenterFragmentMainLand page;

    private UserCenterFragmentMainLand open() throws Exception {
        user = login("rose");
        // The coins are set on the backend before the activity starts, so the first load must show
        // 12.
        user.extra.put("coin", 12);
        main = Robolectric.buildActivity(MainlandMainActivity.class).setup().get();
        main.userTabText.performClick();
        // The fragment at index 2 is read after the tab click; any other type there fails the
        // cast.
        page = (UserCenterFragmentMainLand) main.fragments.get(2);
        waitFor(() -> !page.mBGARefersh.isRefreshing());
        return page;
    }

    /**
     * getNextStartedActivity removes the start it returns, so two calls in a row give two
     * different intents.
     */
    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theProfileLoadsAndFallsBackToTheCacheWhenTheBackendFails() throws Exception {
        open();
        assertEquals("rose", page.mNickName.getText().toString());
        assertEquals("12 花币", page.mCoinTextView.getText().toString());
        assertEquals("0 经验", page.mExpTextView.getText().toString());
        // The backend now holds a new nickname and is stopped, and the shown name is cleared. Only
        // a value read from the cache can bring back the first nickname after the refresh.
        user.nick = "lily";
        backend.stop();
        page.mNickName.setText("");
        page.mBGARefersh.beginRefreshing();
        waitFor(() -> !page.mBGARefersh.isRefreshing());
        assertEquals("rose", page.mNickName.getText().toString());
    }

    @Test
    public void anEditedProfileIsReloadedOnReturn() throws Exception {
        open();
        page.mMoreBtn.performClick();
        Intent edit = shadowOf(page.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(EditUserInfoActivitiy.class.getName(), edit.getComponent().getClassName());
        EditUserInfoActivitiy editor = Robolectric.buildActivity(EditUserInfoActivitiy.class, edit).setup().get();
        editor.nickEdit.setText("lily");
        editor.findViewById(R.id.edit_user_bt_save).performClick();
        waitFor(editor::isFinishing);
        // The editor's result is not routed back by Robolectric, so onActivityResult is called
        // directly with RESULT_OK and no data. The reload is then awaited by polling the nickname.
        page.onActivityResult(2038, Activity.RESULT_OK, null);
        waitFor(() -> "lily".contentEquals(page.mNickName.getText()));
    }

    @Test
    public void theDailySignInAwardsCoinsOnce() throws Exception {
        open();
        page.mRouletteTextView.performClick();
        SignInDialog dialog = (SignInDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> dialog.findViewById(R.id.sign_in_bt_sign).isEnabled() && "今天还没有签到".contentEquals(((android.widget.TextView) dialog.findViewById(R.id.sign_in_tv_state)).getText()));
        dialog.findViewById(R.id.sign_in_bt_sign).performClick();
        // The balance going from 12 to 17 means the sign-in awards 5 coins, and the label must
        // follow the backend value.
        waitFor(() -> user.extra.getIntValue("coin") == 17 && "17 花币".contentEquals(page.mCoinTextView.getText()));
        assertTrue(!dialog.findViewById(R.id.sign_in_bt_sign).isEnabled());
    }

    @Test
    public void theMenuOpensAccountBindingHelpAndSettingsAndTheLightUnitIsKept() throws Exception {
        open();
        page.mListSettingView.getChildAt(0).performClick();
        Intent bind = next();
        assertEquals(AccountBindActivity.class.getName(), bind.getComponent().getClassName());
        page.mListSettingView.getChildAt(1).performClick();
        assertEquals(WebViewActivity.class.getName(), next().getComponent().getClassName());
        page.mReturnBtn.performClick();
        // The return button starts settings for a result, so it is read from the for-result queue
        // and not by next().
        assertEquals(UserSettingActivity.class.getName(), shadowOf(page.getActivity()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        page.light2Button.performClick();
        assertEquals("PAR", LightSettings.lightUnit);
        // The unit must be persisted as well as set in the static field; the LUX default makes a
        // missing key fail.
        assertEquals("PAR", CacheUtil.getDataKeeper(main, "settings").get("lightUnit", "LUX"));
        // Earlier toasts are cleared so the latest one can only come from the coin click.
        ShadowToast.reset();
        page.mCoinTextView.performClick();
        assertEquals("坚持每日签到，每天都有花币拿哦~", ShadowToast.getTextOfLatestToast());
    }
}
