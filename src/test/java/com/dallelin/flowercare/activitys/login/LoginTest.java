/*
 * Drives MainlandLoginActivity's sign-in flows against the local backend, steering the
 * ThirdPartySignIn providers through their openId and cancelNext fields. loginScreen stores
 * protocol=true in the 'user' cache before building the screen, the same value that accepting the
 * privacy dialog writes, so those tests start past that dialog. next polls the main looper until a
 * screen starts another and returns that intent. Session state is checked through UserSession and
 * the backend's user maps.
 */
package com.dallelin.flowercare.activitys.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.MainlandMainActivity;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.utils.CacheUtil;
import com.dallelin.flowercare.utils.UserSession;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import signin.ThirdPartySignIn;

public class LoginTest extends AppTestBase {

    private MainlandLoginActivity loginScreen() {
        CacheUtil.getDataKeeperUser(org.robolectric.RuntimeEnvironment.getApplication(), "user").put("protocol", true);
        return Robolectric.buildActivity(MainlandLoginActivity.class).setup().get();
    }

    private Intent next(Activity activity) throws Exception {
        // A one-element array lets the lambda hand the intent back, since captured locals cannot
        // be assigned.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void loginTapsReopenThePrivacyDialogUntilItIsAccepted() {
        MainlandLoginActivity login = Robolectric.buildActivity(MainlandLoginActivity.class).setup().get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Declining keeps login blocked: a later button tap reopens the dialog and leaves the
        // button enabled instead of signing in.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        login.wechatLoginButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(login.wechatLoginButton.isEnabled());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(CacheUtil.getDataKeeperUser(login, "user").get("protocol", false));
        // Accepting stores protocol=true and sets MiPushClient.appId.
        assertEquals("flowercare", MiPushClient.appId);
    }

    @Test
    public void aFirstXiaomiLoginAsksForANicknameThenReachesTheMainScreen() throws Exception {
        // An existing user named taken makes that nickname fail the backend's uniqueness check.
        backend.createUser("taken");
        MainlandLoginActivity login = loginScreen();
        login.xiaomiLoginButton.performClick();
        waitFor(() -> login.nickEditText != null);
        assertEquals("小米用户", login.nickEditText.getText().toString());
        // Blank input is refused on the spot with a tip, while the duplicate nick needs a server
        // answer, hence the wait.
        login.nickEditText.setText(" \n");
        login.mDialog.getCustomView().findViewById(R.id.view_update_nick_bt_ok).performClick();
        assertEquals("昵称不能为空", login.nickTipView.getText().toString());
        login.nickEditText.setText("taken");
        login.mDialog.getCustomView().findViewById(R.id.view_update_nick_bt_ok).performClick();
        waitFor(() -> "*该昵称已存在".contentEquals(login.nickTipView.getText()));
        login.nickEditText.setText("rose");
        login.mDialog.getCustomView().findViewById(R.id.view_update_nick_bt_ok).performClick();
        assertEquals(MainlandMainActivity.class.getName(), next(login).getComponent().getClassName());
        // The new account carries the chosen nick, and the session token is one the backend knows.
        assertEquals("rose", backend.usersByUid.get(UserSession.getHhccUid()).nick);
        assertTrue(backend.usersByToken.containsKey(UserSession.getToken()));
    }

    @Test
    public void aLinkedWechatLoginGoesStraightToTheMainScreen() throws Exception {
        MainlandLoginActivity first = loginScreen();
        ThirdPartySignIn.XIAOMI.openId = "mi-2";
        // A first XIAOMI sign-in with openId mi-2 creates an account. The nick dialog appearing
        // marks this, and the uid is kept before logging out.
        first.xiaomiLoginButton.performClick();
        waitFor(() -> first.mDialog != null);
        String uid = UserSession.getHhccUid();
        UserSession.logout();
        MainlandLoginActivity login = loginScreen();
        login.wechatLoginButton.performClick();
        Intent bind = next(login);
        assertEquals(LoginBindMiActivity.class.getName(), bind.getComponent().getClassName());
        LoginBindMiActivity bindScreen = Robolectric.buildActivity(LoginBindMiActivity.class, bind).setup().get();
        assertEquals("微信用户", bindScreen.nickView.getText().toString());
        // Binding links the WECHAT identity to that account, so the session holds the same uid and
        // the next WECHAT sign-in skips the bind screen.
        bindScreen.bindButton.performClick();
        waitFor(bindScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bindScreen).getResultCode());
        assertEquals(uid, UserSession.getHhccUid());
        UserSession.logout();
        MainlandLoginActivity again = loginScreen();
        again.wechatLoginButton.performClick();
        assertEquals(MainlandMainActivity.class.getName(), next(again).getComponent().getClassName());
        assertEquals(uid, UserSession.getHhccUid());
    }

    @Test
    public void anUnlinkedWechatIdentityCanBecomeANewAccount() throws Exception {
        ThirdPartySignIn.WECHAT.openId = "wx-new";
        MainlandLoginActivity login = loginScreen();
        login.wechatLoginButton.performClick();
        Intent bind = next(login);
        ActivityController<LoginBindMiActivity> controller = Robolectric.buildActivity(LoginBindMiActivity.class, bind).setup();
        // finishButton makes a new account from the WECHAT identity. Its result is passed back by
        // hand with request code 3004, which brings up the nick dialog.
        controller.get().finishButton.performClick();
        waitFor(controller.get()::isFinishing);
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertTrue(UserSession.isLoggedIn());
        login.onActivityResult(3004, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, login.mDialog.getCustomView().getVisibility());
        assertTrue(login.mDialog.isShowing());
    }

    @Test
    public void aCancelledSignInEnablesTheButtonsAgain() throws Exception {
        // The next XIAOMI sign-in is cancelled: the button is disabled while it runs and enabled
        // again afterwards, with nothing started and no session.
        ThirdPartySignIn.XIAOMI.cancelNext = true;
        MainlandLoginActivity login = loginScreen();
        login.xiaomiLoginButton.performClick();
        assertFalse(login.xiaomiLoginButton.isEnabled());
        waitFor(login.xiaomiLoginButton::isEnabled);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(UserSession.isLoggedIn());
    }
}
