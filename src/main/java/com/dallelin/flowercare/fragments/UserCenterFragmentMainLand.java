/*
 * Shows the signed-in user's profile page, with the avatar, nickname, coin and experience counts,
 * a settings menu and a choice of light unit. Every load goes through the pull-to-refresh layout.
 * initData, the two event handlers and the edit result each call beginRefreshing. The layout's
 * delegate callback then runs fetchUserInfo, which either renders and caches the server's user
 * entity or falls back to the cached copy, and finally ends the refresh. updateView is where
 * profile data reaches the views, and it also stores the avatar URL and account list that later
 * click handlers read.
 */
package com.dallelin.flowercare.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.PhotoPagerActivity;
import com.dallelin.flowercare.activitys.login.AccountBindActivity;
import com.dallelin.flowercare.activitys.user.EditUserInfoActivitiy;
import com.dallelin.flowercare.activitys.user.UserSettingActivity;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.entity.UserInfoEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.SendPostEvent;
import com.dallelin.flowercare.eventbus.UserInfoChangeEvent;
import com.dallelin.flowercare.view.fresco.AppDraweeView;
import com.dallelin.flowercare.view.settting.ListSettingView;
import com.dallelin.hhcc_common.base.BaseFragment;
import com.litesuits.common.data.DataKeeper;

import com.dallelin.flowercare.view.dialog.SignInDialog;
import com.dallelin.flowercare.view.refresh.RefreshViewHolder;
import com.dallelin.flowercare.listener.OnItemClickListener;
import com.dallelin.flowercare.config.LightSettings;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.utils.AppLog;
import com.dallelin.flowercare.utils.ToastUtils;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.utils.CacheUtil;
import com.dallelin.flowercare.utils.ImageLoader;
import com.dallelin.flowercare.utils.IntentUtils;
import com.dallelin.flowercare.utils.UserSession;
import com.dallelin.flowercare.utils.WebNavigator;
import com.dallelin.flowercare.utils.UserInfoCache;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Des: 用户中心页面
 */
public class UserCenterFragmentMainLand extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    /**
     * Title text is only set inside updateView, and only when the entity carries basic info.
     */
    public TextView mTitle;
    //右侧按钮
    public ImageView mReturnBtn, mMoreBtn;

    public AppDraweeView mUserPhoto;//用户头像
    public DataKeeper cacheKeeper;//缓存

    /**
     * Avatar URL from the last updateView that had basic info. While it is null or empty, tapping
     * the avatar does nothing.
     */
    public String imgUrls;//用户头像

    public TextView mNickName;//用户名昵称

    public ListSettingView mListSettingView;//设置的view

    public TextView mCoinTextView, mRouletteTextView;

    public TextView mExpTextView;

    //下拉刷新
    public BGARefreshLayout mBGARefersh;
    /**
     * Account list handed to the account binding screen. It stays null until updateView first
     * runs.
     */
    public List<UserInfoEntity.Account> mAccounts;

    /**
     * Holds the persisted light unit under the key "lightUnit".
     */
    public DataKeeper settingsKeeper;//设置项

    public RelativeLayout lightLayout;
    public RadioGroup lightGroup;
    public AppCompatRadioButton light1Button;
    public AppCompatRadioButton light2Button;

    /**
     * Set only by a fetch that returns status 100. The cache fallback uses a local variable
     * instead, so after a cache-only load this stays null and the edit button does nothing.
     */
    public UserInfoEntity entity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_center_mainland, container, false);
    }

    @Override
    public void initTitleBar() {
        // The return view is hidden here, then reused just below as the settings button and made
        // visible again.
        rootView.findViewById(R.id.title_bar_return).setVisibility(View.GONE);
        mTitle = (TextView) rootView.findViewById(R.id.title_bar_title);
        mReturnBtn = (ImageView) rootView.findViewById(R.id.title_bar_return);
        mReturnBtn.setImageResource(R.drawable.selector_btn_setting);
        mReturnBtn.setVisibility(View.VISIBLE);
        mReturnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, UserSettingActivity.class);
                // Request code 3007 is matched in onActivityResult, where an OK result opens the
                // login screen and finishes the host activity.
                startActivityForResult(intent, 3007);
            }
        });
        mMoreBtn = (ImageView) rootView.findViewById(R.id.title_bar_more);
        mMoreBtn.setImageResource(R.drawable.selector_btn_edit_info);
        mMoreBtn.setVisibility(View.VISIBLE);
        mMoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The edit screen opens only after a successful server fetch has filled the entity
                // field.
                if (entity != null) {
                    Intent i = new Intent(activity, EditUserInfoActivitiy.class);
                    i.putExtra("name", UserSession.getNickName());
                    i.putExtra("portrait", imgUrls);
                    // Request code 2038 is matched in onActivityResult, where an OK result starts
                    // a new refresh.
                    startActivityForResult(i, 2038);
                }
            }
        });
    }

    @Override
    public void initViews() {
        mUserPhoto = (AppDraweeView) rootView.findViewById(R.id.usercenter_sdv_user_photo);
        mNickName = (TextView) rootView.findViewById(R.id.usercenter_tv_user_exp);
        mListSettingView = (ListSettingView) rootView.findViewById(R.id.usercenter_lsv_setting);
        // The menu resource supplies the rows whose ids reach the item click handler as menuId.
        mListSettingView.inflate(R.menu.user_center_menu);
        mCoinTextView = (TextView) rootView.findViewById(R.id.usercenter_hua_money);
        mRouletteTextView = (TextView) rootView.findViewById(R.id.usercenter_tv_roulette);
        mExpTextView = (TextView) rootView.findViewById(R.id.usercenter_coin_trade);

        lightLayout = (RelativeLayout) rootView.findViewById(R.id.usercenter_rl_light);
        lightGroup = (RadioGroup) rootView.findViewById(R.id.usercenter_rg_light);
        light1Button = (AppCompatRadioButton) rootView.findViewById(R.id.usercenter_arb_light1);
        light2Button = (AppCompatRadioButton) rootView.findViewById(R.id.usercenter_arb_light2);
        //下拉使用
        mBGARefersh = (BGARefreshLayout) rootView.findViewById(R.id.bga_refersh);
        // With this fragment as delegate, beginRefreshing leads to
        // onBGARefreshLayoutBeginRefreshing, which calls fetchUserInfo.
        mBGARefersh.setDelegate(this);
        RefreshViewHolder refreshViewHolder = new RefreshViewHolder(activity, false);
        mBGARefersh.setRefreshViewHolder(refreshViewHolder);
    }

    @Override
    public void initData() {
        // Both keepers are created before the refresh starts, because the fetch's failure and
        // fallback paths read cacheKeeper.
        cacheKeeper = CacheUtil.getDataKeeper(MyApplication.getAppContext(), "cache");//设置缓存
        settingsKeeper = CacheUtil.getDataKeeper(MyApplication.getAppContext(), "settings");//设置缓存
        mBGARefersh.beginRefreshing();

        // When nothing is stored, the default is "LUX". Only the exact value "PAR" checks the
        // second button; any other value checks the first.
        if ("PAR".equals(settingsKeeper.get("lightUnit", "LUX"))) {
            light2Button.setChecked(true);
        } else {
            light1Button.setChecked(true);
        }
    }

    /**
     * 读取缓存数据并更新页面
     */
    public final void loadCachedUserInfo() {
        // This local shadows the field. An empty cache gives null, which updateView logs and
        // ignores.
        UserInfoEntity entity = (UserInfoEntity) cacheKeeper.get("userInfoEntity");
        updateView(entity);
    }

    /**
     * 收到消息刷新用户信息
     *
     * @param event 发帖成功事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SendPostEvent event) {
        // isAlive comes from the base fragment; the handler skips the refresh when it is false.
        if (!isAlive) return;

        mBGARefersh.beginRefreshing();
    }

    /**
     * 收到消息刷新用户信息
     *
     * @param event 用户信息更改事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserInfoChangeEvent event) {
        if (!isAlive) return;

        mBGARefersh.beginRefreshing();
    }

    public final void fetchUserInfo() {
        JSONObject params = new JSONObject();
        // The session's uid is sent as the target, so the profile requested is always the current
        // user's own.
        params.put("target", UserSession.getHhccUid());
        ApiClient.postDevice("user", "GET", "user", params, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                // A network failure is logged and the page shows the cached profile instead.
                AppLog.w("getUserInfo failure:" + e.getLocalizedMessage());
                loadCachedUserInfo();
            }

            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity obj = ApiClient.parseData(activity, response);

                // When parsing gives no object, only a toast is shown and the cache is not loaded.
                if (null == obj) {
                    showToast("用户信息获取失败");
                } else {
                    int status = obj.getStatus();
                    switch (status) {
                        // With status 100 and parsable data, the entity is rendered, cached, and
                        // the method returns before the fallback. If the data fails to parse, the
                        // break falls through to the cache, just as 301 and other codes do after
                        // their toasts.
                        case 100:
                            entity = JsonUtils.parseObject(obj.getData(), UserInfoEntity.class);
                            if (entity != null) {
                                updateView(entity);
                                cacheKeeper.put("userInfoEntity", entity);
                                return;
                            }
                            break;
                        case 301:
                            showToast("未找到用户");
                            break;
                        default:
                            showToast("用户信息获取失败，请重试");
                            break;
                    }
                    loadCachedUserInfo();
                }
            }

            @Override
            public void onFinish() {
                // Stops the refresh indicator that beginRefreshing started.
                mBGARefersh.endRefreshing();
                super.onFinish();
            }
        });
    }


    /**
     * 页面更新
     *
     * @param entity 用户信息
     */
    public final void updateView(UserInfoEntity entity) {
        // Null comes from an empty cache or unparsable data, and it leaves every view unchanged.
        if (entity == null) {
            AppLog.w("updateView is null");
            return;
        }

        // The shared user info cache is updated before any view is touched.
        UserInfoCache.updateUserInfo(entity);

        //账号数据
        mAccounts = entity.getAccounts();

        //用户基本信息
        UserInfoEntity.BasicBean basic = entity.getBasic();
        if (basic != null) {
            imgUrls = basic.getPortrait();//获取头像地址
            // Cached sizes of the avatar are cleared before it is displayed, so a new portrait
            // stored at the same URL is loaded again. The 640 px size is the one the photo viewer
            // opens, and the 80 dp size is the one shown here.
            ImageLoader.clearImageCachePX(imgUrls, 640);
            ImageLoader.clearImageCacheDP(imgUrls, 80);
            ImageLoader.clearImageCacheDP(imgUrls, 54);
            ImageLoader.displayImageDP(imgUrls, mUserPhoto, 80);
            String nickName = basic.getNick();
            // The nickname kept in the session is the "name" extra that the edit screen receives.
            UserSession.setNickName(nickName);
            mTitle.setText("个人中心");
            mNickName.setText(nickName);
        }

        // 花币、经验
        UserInfoEntity.JetonBean jeton = entity.getJeton();
        // Without jeton data the previous texts stay. For example, a coin value of 12 becomes "12
        // 花币".
        if (jeton != null) {
            mCoinTextView.setText(String.format("%s 花币", jeton.getCoin()));
            mExpTextView.setText(String.format("%s 经验", jeton.getExp()));
        }
    }

    @Override
    public void setListeners() {
        mUserPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the photo viewer with a one-item list at index 0, using the absolute
                // 640 px avatar URL.
                if (!TextUtils.isEmpty(imgUrls)) {
                    ArrayList<String> urlList = new ArrayList<>();
                    urlList.add(ImageLoader.getAbsUrlPX(imgUrls, 640));
                    Intent intent = new Intent(activity,
                            PhotoPagerActivity.class);
                    intent.putStringArrayListExtra(
                            "photoUrlList", urlList);
                    intent.putExtra("photoIndex", 0);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.head_in,
                            R.anim.head_out);
                }
            }
        });


        mCoinTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showLongToast(activity, "坚持每日签到，每天都有花币拿哦~");
            }
        });

        mRouletteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog signInDialog = new SignInDialog(activity);
                // The dialog can't be dismissed by back or by an outside touch, so it closes only
                // from its own controls.
                signInDialog.setCancelable(false);
                signInDialog.setCanceledOnTouchOutside(false);
                // Any exception from show is logged at debug level and otherwise dropped, so the
                // tap has no further effect.
                try {
                    signInDialog.show();
                } catch (Exception e) {
                    AppLog.d("SignInDialog.show:Exception" + e.toString());
                }
            }
        });

        mExpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showLongToast(activity, "观看视频，有额外的花币和经验奖励哦~");
            }
        });

        mListSettingView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                return false;
            }

            @Override
            public void onItemClick(View v, int menuId) {
                // Menu id 0 opens account binding and 1 opens the help web page. Other ids are
                // ignored.
                switch (menuId) {
                    case 0://账号绑定
                        Intent intent = new Intent(activity, AccountBindActivity.class);
                        // The list is passed through the Serializable cast, so the list object
                        // returned by getAccounts must be serializable at runtime. It is null if
                        // no profile has loaded yet.
                        intent.putExtra("accounts", (Serializable) mAccounts);
                        startActivity(intent);
                        break;

                    case 1://帮助与反馈
                        WebNavigator.startWebActivity(activity, "https://share.plantapp.example/help");
                        break;
                }
            }
        });

        lightGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // The chosen unit is set on the shared LightSettings and saved under the key that
                // initData reads, so the choice is restored the next time.
                if (checkedId == R.id.usercenter_arb_light2) {
                    LightSettings.lightUnit = "PAR";
                } else {
                    LightSettings.lightUnit = "LUX";
                }
                // This guards a check change that arrives before initData has created the keeper.
                if (null != settingsKeeper) {
                    settingsKeeper.put("lightUnit", LightSettings.lightUnit);
                }
            }
        });

    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false means the layout never loads more; only pull-down refresh is used.
        return false;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Every refresh, whether pulled by the user or started in code, leads to exactly one
        // fetch.
        fetchUserInfo();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.d("UserCenterFragment========onActivityResult+resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2038:
                    if (isAlive) {
                        mBGARefersh.beginRefreshing();
                    }
                    break;
                case 3007:
                    //成功返回
                    Intent intent = IntentUtils.loadClass(new Intent(), activity, ".activitys.login.MainlandLoginActivity");
                    startActivity(intent);
                    activity.finish();
                    break;
            }
        }

    }

    /**
     * 签到提示
     */
    public final void showSignInTip() {
        // Shows the daily sign-in reminder as a long toast.
        ToastUtils.showLongToast(activity, "坚持每天签到，每天都有花币拿哦~");
    }
}
