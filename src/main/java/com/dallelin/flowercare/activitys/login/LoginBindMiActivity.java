/*
 * Shows the account details received in the "oosinfo" extra, with the portrait and nick. It then
 * lets the user either link a Xiaomi account to it or create a new account from it. Binding runs a
 * Xiaomi login first. When that login returns status 100, LoginUtils.bindAccount is called with
 * the account's oosperm, and after that a reward request is posted. Account creation calls
 * LoginUtils.createAccount with the same oosperm. Both success paths put the returned info under
 * "data" with RESULT_OK, so the caller can read it in onActivityResult. The binding path closes
 * the screen from the reward request's onFinish.
 */
package com.dallelin.flowercare.activitys.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.AwardEntity;
import com.dallelin.flowercare.entity.login.OosInfo;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.utils.LoginUtils;
import com.dallelin.flowercare.view.ExpCoinToast;
import com.dallelin.flowercare.view.fresco.AppDraweeView;
import com.dallelin.hhcc_common.base.BaseActivity;

import java.io.IOException;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.utils.AppLog;

import okhttp3.Call;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.utils.ImageLoader;

public class LoginBindMiActivity extends BaseActivity {

	public AppDraweeView portraitView;
	public TextView nickView;
	public Button bindButton;
	public Button finishButton;

	/**
	 * Holds the account from the "oosinfo" extra. It stays null when the extra is absent, and then
	 * bindMiAccount and createAccount return at once without doing anything.
	 */
	public OosInfo oosInfo;
	public LoginUtils loginUtils;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login_bind_mi);
	}

	@Override
	public void initViews() {
		portraitView = findViewById(R.id.login_bind_mi_adv_icon);
		nickView = findViewById(R.id.login_bind_mi_tv_nick);
		bindButton = findViewById(R.id.login_bind_mi_bt_bind);
		finishButton = findViewById(R.id.login_bind_mi_bt_finish);
	}

	@Override
	public void initListeners() {
		bindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginWithXiaomi();
			}
		});
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAccount();
			}
		});
	}

	@Override
	public void initTitleBar() {
		View titleBarView = findViewById(R.id.title_bar);
		setupTitleBar(titleBarView);

		findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.title_bar_title)).setText("关联账号");
	}

	@Override
	public void initData() {
		loginUtils = new LoginUtils(activity);
		OosInfo oos = (OosInfo) getIntent().getSerializableExtra("oosinfo");
		oosInfo = oos;
		if (oos != null) {
			nickView.setText(oos.getNick());
			ImageLoader.displayImageDP(oosInfo.getPortrait(), portraitView, 80);
		}
	}

	public final void loginWithXiaomi() {
		loginUtils.login(LoginUtils.LoginType.XIAOMI, new LoginUtils.LoginCallback() {
			@Override
			public void loginSuccess(int status, String type, String info) {
				// Only status 100 from the Xiaomi login moves on to binding. Any other status, a
				// cancel or a failure just shows a toast and leaves the screen open, so the user
				// can try again.
				if (status == 100) {
					bindMiAccount();
				} else {
					showToast("小米登录失败,请重试");
				}
			}

			@Override
			public void loginCancel() {
				showToast("绑定取消");
			}

			@Override
			public void loginFaild(int status, String type) {
				showToast("小米登录失败");
			}
		});
	}

	/**
	 * Links the Xiaomi login just made to this account's oosperm. On success the result is set
	 * here, but the screen is not closed until the reward request below reports that it has
	 * finished.
	 */
	public final void bindMiAccount() {
		if (oosInfo == null) {
			return;
		}
		loginUtils.bindAccount(oosInfo.getOosperm(), new LoginUtils.LoginCallback() {

			@Override
			public void loginSuccess(int status, String type, String info) {
				showToast("关联成功");
				Intent localIntentResult = new Intent();
				localIntentResult.putExtra("data", info);
				setResult(Activity.RESULT_OK, localIntentResult);
				requestBindReward();
			}

			@Override
			public void loginCancel() {
				showToast("关联失败");
			}

			@Override
			public void loginFaild(int status, String type) {
				// Status 301 closes the screen. Status 302 and all other failures only show a
				// toast and leave the screen open, so the user can pick the other button.
				if (status == 301) {
					showToast("该账号登录已过期，请重新登录");
					finish();
				} else if (status == 302) {
					showToast("此小米账号已关联其他微信账号");
				} else {
					showToast("关联失败");
				}
			}
		});
	}

	/**
	 * Creates a new account from oosperm instead of binding one. Success returns info under "data"
	 * with RESULT_OK and closes the screen. Every failure status also closes the screen, while a
	 * cancel leaves it open.
	 */
	public final void createAccount() {
		if (oosInfo == null) {
			return;
		}
		loginUtils.createAccount(oosInfo.getOosperm(), new LoginUtils.LoginCallback() {
			@Override
			public void loginSuccess(int status, String type, String info) {
				showToast("花花草草登录成功");
				Intent localIntentResult = new Intent();
				localIntentResult.putExtra("data", info);
				setResult(Activity.RESULT_OK, localIntentResult);
				finish();
			}

			@Override
			public void loginCancel() {
				showToast("花花草草账号创建失败");
			}

			@Override
			public void loginFaild(int status, String type) {
				if (status == 301) {
					showToast("该账号登录已过期，请重新登录");
					finish();
				} else {
					showToast("花花草草账号创建失败");
					finish();
				}
			}
		});
	}

	public final void requestBindReward() {
		ApiClient.postDevice("game", "POST", "game/multi_accounts", null, new ApiCallback() {

			@Override
			public void onSuccess(Call call, String result) {
				BaseDataEntity dataEntity = ApiClient.parseData(activity, result);
				if (dataEntity == null) {
					return;
				}
				// The award is read only when the response parses and its status is 100; otherwise
				// nothing is shown.
				if ( dataEntity.getStatus() == 100) {
					AwardEntity awardEntity = JsonUtils.parseObject(dataEntity.getData(), AwardEntity.class);
					// The toast appears only when coin plus exp is above zero. For example, coin 0
					// and exp 5 shows "+5经验" and "+0花币", but 0 and 0 shows nothing.
					if (awardEntity != null && (awardEntity.getCoin() + awardEntity.getExp() > 0)) {
						ExpCoinToast.showExpCoinToast(activity, "+" + awardEntity.getExp() + "经验", "+" + awardEntity.getCoin() + "花币");
					}
				}
			}

			@Override
			public void onFail(Call call, IOException e) {
				AppLog.w("getAccountBindReward failure:" + e.getLocalizedMessage());
			}

			@Override
			public void onFinish() {
				// Closes the screen once the reward request reports that it has finished. The
				// RESULT_OK set in bindMiAccount is already in place by then, so the caller
				// receives it.
				finish();
				super.onFinish();
			}
		});
	}



















}
