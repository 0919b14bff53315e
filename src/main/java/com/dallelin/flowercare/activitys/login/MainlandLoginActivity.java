/*
 * Login screen for WeChat or Xiaomi. Both buttons stay blocked behind a privacy dialog until its
 * acceptance is stored under the "protocol" key. After a successful third-party login, status 101
 * sends the returned OosInfo to LoginBindMiActivity for a result. Any other success status, like
 * that screen's returned "data", is parsed as CreateStatus. A newly created account whose nick may
 * be changed gets a nickname dialog, whose save is sent with a PUT to "user". Every other path
 * goes through navigateToMain, which reuses this screen's launching Intent to open
 * MainlandMainActivity and then finishes.
 */
package com.dallelin.flowercare.activitys.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.MainlandMainActivity;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.entity.login.OosInfo;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.entity.user.CreateStatus;
import com.dallelin.flowercare.utils.LoginUtils;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.dallelin.hhcc_common.base.view.ClearableEdittext;
import com.litesuits.common.data.DataKeeper;

import java.io.IOException;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.utils.AppLog;

import okhttp3.Call;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.utils.CacheUtil;
import com.dallelin.flowercare.utils.WebNavigator;

/**
 * 登录界面
 */
public class MainlandLoginActivity extends BaseActivity {

  /**
   * Request code used when starting LoginBindMiActivity. onActivityResult acts only on results
   * that carry it.
   */
  private static final int LOGIN_REQUEST_CODE = 3004;
  /**
   * Persistent user store. Its "protocol" key records whether the terms were accepted; initData
   * reads it and setProtocolAccepted writes it.
   */
  public DataKeeper userDataKeeper = CacheUtil.getDataKeeperUser(MyApplication.getAppContext(), "user");
  public boolean backPressEnabled = true;
  /**
   * Gate for both login buttons. While it is false, a tap shows the privacy dialog instead of
   * starting a login.
   */
  public boolean protocolAccepted = false;
  /**
   * Built on the first call to showPrivacyDialog and reused on later calls.
   */
  public MaterialDialog.Builder privacyDialogBuilder;

  public TextView xiaomiLoginButton;
  public TextView wechatLoginButton;
  public LoginUtils loginUtils;
  /**
   * The nickname dialog. navigateToMain dismisses it if it is showing.
   */
  public MaterialDialog mDialog;
  public ClearableEdittext nickEditText;
  /**
   * Error line inside the nickname dialog. updateNick falls back to a toast when it is null.
   */
  public TextView nickTipView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_mainland_login);
  }

  @Override
  public void initViews() {
    xiaomiLoginButton = findViewById(R.id.login_tv_login_xiaomi);
    wechatLoginButton = findViewById(R.id.login_tv_login_wechat);

  }

  @Override
  public void initTitleBar() {

  }

  @Override
  public void initListeners() {
    wechatLoginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!protocolAccepted) {
          showPrivacyDialog();
          return;
        }
        // The button is disabled and a progress dialog is shown before the WeChat hand-off, so
        // repeated taps cannot start a second login. resetLoginState undoes both.
        wechatLoginButton.setEnabled(false);
        ApiClient.showDialog(activity, "正在跳转微信,请稍等", false);
        startLogin(LoginUtils.LoginType.WEICHAT);
      }
    });
    xiaomiLoginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!protocolAccepted) {
          showPrivacyDialog();
          return;
        }
        // The Xiaomi path disables its button but shows no progress dialog.
        xiaomiLoginButton.setEnabled(false);
        startLogin(LoginUtils.LoginType.XIAOMI);
      }
    });
  }

  @Override
  public void initData() {
    loginUtils = new LoginUtils(activity);
    backPressEnabled = true;
    // Defaults to false, so on a first launch the privacy dialog appears at once.
    protocolAccepted = userDataKeeper.get("protocol", false);
    if (!protocolAccepted) {
      showPrivacyDialog();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A new Intent delivered to this running screen re-enables both buttons and clears any
    // progress dialog left over from a login.
    resetLoginState();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The progress dialog is cleared before the result code is checked, so a cancelled child
    // screen also clears it.
    ApiClient.cancelDialog();
    if (resultCode != Activity.RESULT_OK) {
      return;
    }
    if (requestCode == LOGIN_REQUEST_CODE) {
      // With no data, or an empty "data" extra, the user goes straight to the main screen.
      // Otherwise the returned info decides whether the nickname dialog comes first.
      if (data == null) {
        navigateToMain();
        return;
      }
      String info = data.getStringExtra("data");
      if (TextUtils.isEmpty(info)) {
        navigateToMain();
      } else {
        handleCreateStatus(info);
      }
    }
  }

  @Override
  public void onPause() {
    AppLog.d("Login onPause");
    super.onPause();
  }

  @Override
  public void onStop() {
    AppLog.d("Login onStop");
    // Clears the progress dialog whenever this screen stops.
    ApiClient.cancelDialog();
    super.onStop();
  }

  @Override
  public void onBackPressed() {
    // Back is ignored while backPressEnabled is false; initData sets it to true.
    if (backPressEnabled) {
      super.onBackPressed();
    }
  }

  @Override
  public void onDestroy() {
    LoginUtils.getInstance().updateLoginState(false);
    super.onDestroy();
  }


  /**
   * Every outcome re-enables the buttons first. With status 101, info is parsed into OosInfo and
   * handed to LoginBindMiActivity, whose result returns through onActivityResult. Any other
   * success status treats info as a CreateStatus.
   */
  public final void startLogin(LoginUtils.LoginType loginType) {
    loginUtils.login(loginType, new LoginUtils.LoginCallback() {

      @Override
      public void loginSuccess(int status, String type, String info) {
        resetLoginState();
        if (status == 101) {
          OosInfo oosInfo = JsonUtils.parseObject(info, OosInfo.class);
          Intent intent = new Intent(activity, LoginBindMiActivity.class);
          intent.putExtra("oosinfo", oosInfo);
          startActivityForResult(intent, LOGIN_REQUEST_CODE);
        } else {
          showToast("登录成功");
          handleCreateStatus(info);
        }
      }

      @Override
      public void loginFaild(int status, String type) {
        resetLoginState();
        showToast("登录失败");
      }

      @Override
      public void loginCancel() {
        resetLoginState();
        showToast("登录取消");
      }

    });
  }

  /**
   * Only when is_create and is_modify_nick are both true does the nickname dialog open, prefilled
   * with the third-party nick. A null parse, or any other combination of the two flags, goes
   * straight to the main screen.
   */
  public final void handleCreateStatus(String info) {
    CreateStatus status = JsonUtils.parseObject(info, CreateStatus.class);
    // 是否新用户
    if (status != null && status.isIs_create() && status.isIs_modify_nick()) {
      showUpdateNickDialog(status.getThird_nick());
      //提示用户修改昵称
    } else {
      navigateToMain();
    }
  }

  public final void navigateToMain() {
    if (mDialog != null && mDialog.isShowing()) {
      // Any exception from dismiss is only logged, so navigation still goes ahead.
      try {
        mDialog.dismiss();
      } catch (Exception e) {
        AppLog.d("mDialog.dismiss");
      }
    }
    // The same Intent that started this screen is retargeted to MainlandMainActivity, so its
    // extras and flags are carried over; this screen then finishes.
    Intent mainIntent = getIntent();
    mainIntent.setClass(activity, MainlandMainActivity.class);
    startActivity(mainIntent);
    finish();
  }

  public final void resetLoginState() {
    xiaomiLoginButton.setEnabled(true);
    wechatLoginButton.setEnabled(true);
    ApiClient.cancelDialog();
  }

  // 用户协议和隐私政策弹框
  public final void showPrivacyDialog() {
    if (privacyDialogBuilder != null) {
      // On later calls, only the positive callback is attached again to the cached builder before
      // it is shown.
      privacyDialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(@NonNull MaterialDialog materialDialog,
                            @NonNull DialogAction dialogAction) {
          materialDialog.dismiss();
          setProtocolAccepted(true);
        }
      });
    } else {
      View customView = getLayoutInflater().inflate(R.layout.view_privacy, null);
      TextView privacyTextView = (TextView) customView.findViewById(R.id.tv_privacy_start2);
      // The span offsets below index into this string. Six leading spaces plus five characters put
      // 《用户协议》 at 11 to 17. After the one-character 和, 《隐私政策》 runs from 18 to 24. Any change to
      // the text means these offsets must be recomputed.
      SpannableString spanableInfo =
          new SpannableString("      请充分阅读《用户协议》和《隐私政策》，点击“同意”按钮代表您已同意前述协议及下列约定:");
      spanableInfo.setSpan(new ClickableSpan() {
        @Override
        public void onClick(@NonNull View view) {
          WebNavigator.startWebActivity(activity, "https://docs.vendor.example/agreement.html");
        }
      }, 11, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spanableInfo.setSpan(new ForegroundColorSpan(Color.BLUE), 11, 17,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spanableInfo.setSpan(new ClickableSpan() {
        @Override
        public void onClick(@NonNull View view) {
          WebNavigator.startWebActivity(activity, "https://docs.vendor.example/privacy.html");
        }
      }, 18, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      spanableInfo.setSpan(new ForegroundColorSpan(Color.BLUE), 18, 24,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      privacyTextView.setText(spanableInfo);
      // LinkMovementMethod is what makes the ClickableSpans respond to taps.
      privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
      // cancelable(false) stops the dialog from being dismissed by back or by an outside tap. Only
      // the positive button records acceptance here.
      privacyDialogBuilder = new MaterialDialog.Builder(activity)
          .cancelable(false)
          .title("用户协议和隐私政策")
          .customView(customView, false)
          .positiveText(R.string.gdpr_agree)
          .negativeText(R.string.gdpr_disagree)
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog,
                                @NonNull DialogAction dialogAction) {
              materialDialog.dismiss();
              setProtocolAccepted(true);
            }
          });
    }
    privacyDialogBuilder.show();
  }

  /**
   * Stores the choice and, only on acceptance, runs the application's initApp.
   */
  public final void setProtocolAccepted(boolean accepted) {
    this.protocolAccepted = accepted;
    userDataKeeper.put("protocol", protocolAccepted);
    //手动同意后启动应用
    if (protocolAccepted) {
      MyApplication.getApp().initApp();
    }
  }

  public final void showUpdateNickDialog(String autoNickName) {
    // autoDismiss(false) keeps the dialog open after the OK tap, so a rejected nickname can be
    // corrected; navigateToMain closes it.
    mDialog = new MaterialDialog.Builder(activity).customView(R.layout.view_update_nick, false)
        .autoDismiss(false).canceledOnTouchOutside(false).build();
    View customView = mDialog.getCustomView();
    if (customView != null) {
      nickEditText = customView.findViewById(R.id.view_update_nick_et_nick);
      // The field is filled with the third-party nick as both text and hint, so that name still
      // shows as the hint if the user clears the field.
      nickEditText.setText(autoNickName);
      nickEditText.setHint(autoNickName);
      nickTipView = customView.findViewById(R.id.view_update_nick_tv_tip_msg);
      Button okButton = customView.findViewById(R.id.view_update_nick_bt_ok);
      okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Line breaks are removed before trimming. For example, "\n  " becomes "  " and then
          // empty, which shows the empty-name tip instead of calling updateNick.
          String nick = nickEditText.getText().toString().replaceAll("\r|\n", "");
          if (!TextUtils.isEmpty(nick)) {
            nick = nick.trim();
          }
          if (TextUtils.isEmpty(nick)) {
            nickTipView.setVisibility(View.VISIBLE);
            nickTipView.setText("昵称不能为空");
          } else {
            updateNick(nick);
          }
        }
      });
    }
    try {
      // If showing the dialog throws, the user goes on to the main screen without a nickname
      // change.
      mDialog.show();
    } catch (Exception e) {
      navigateToMain();
    }
  }

  public final void updateNick(final String nick) {
    // The progress dialog shown here is cleared in onFinish, after the response has been handled.
    ApiClient.showDialog(activity);
    JSONObject params = new JSONObject();
    params.put("new_nick", nick);
    ApiClient.postDevice("user", "PUT", "user", params, new ApiCallback() {
      @Override
      public void onSuccess(Call call, String result) {
        BaseDataEntity dataEntity = ApiClient.parseData(activity, result);
        if (dataEntity == null) {
          showToast("修改失败");
          navigateToMain();
          return;
        }
        int status = dataEntity.getStatus();
        // Status 100 stores the response's token and moves on. Status 302 keeps the dialog open
        // with a duplicate-name tip so another name can be tried. Any other status, an unparsable
        // response or a network failure shows a failure toast but still moves on to the main
        // screen.
        if (status == 100) {
          showToast("修改成功");
          JSONObject obj = JsonUtils.parseObject(dataEntity.getData());
          if (null != obj) {
            String token = obj.getString("token");
            LoginUtils.getInstance().updateToken(token);
          }
          navigateToMain();

        } else if (status == 302) {
          if (nickTipView != null) {
            nickTipView.setVisibility(View.VISIBLE);
            nickTipView.setText("*该昵称已存在");
          } else {
            showToast("该昵称已存在");
          }
        } else {
          showToast("修改失败");
          navigateToMain();
        }
      }

      @Override
      public void onFail(Call call, IOException e) {
        AppLog.w("getUserInfo failure:" + e.getLocalizedMessage());
        showToast("修改失败");
        navigateToMain();
      }

      @Override
      public void onFinish() {
        super.onFinish();
        ApiClient.cancelDialog();
      }
    });
  }
























}
