/*
 * Runs the login in three steps. login marks a login in progress and asks the chosen sign-in SDK
 * for an identity; that identity is posted through send; send then clears the flag, stores the
 * session on status 100 and reports to the caller. bindAccount and createAccount reuse send for
 * the follow-up that a 101 answer needs. loggingIn lives on the instance that getInstance hands
 * out.
 */
package com.dallelin.flowercare.utils;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

import java.io.IOException;

import okhttp3.Call;
import signin.ThirdPartySignIn;

/**
 * Logs in through a sign-in service: its identity goes to the backend ("auth/token"), which
 * answers 100 with a session, or 101 with an OosInfo for a WeChat identity not yet linked, which
 * bindAccount links to the Xiaomi account now logged in, or createAccount turns into a new account.
 */
public class LoginUtils {

    /**
     * name() is sent lowercased, such as "weichat", and is passed to the callback as is.
     */
    public enum LoginType {
        WEICHAT, XIAOMI
    }

    /**
     * type is the LoginType name, or "bind" or "create"; status is the backend status, or -1 when
     * there is no usable answer; info is the raw data text.
     */
    public interface LoginCallback {
        void loginSuccess(int status, String type, String info);

        void loginFaild(int status, String type);

        void loginCancel();
    }

    private static LoginUtils instance;
    /**
     * True from login until an answer, a network failure or a cancel arrives.
     */
    public boolean loggingIn;

    /**
     * Each new object replaces the shared instance that getInstance returns.
     */
    public LoginUtils(Context context) {
        instance = this;
    }

    public static LoginUtils getInstance() {
        if (instance == null) {
            instance = new LoginUtils(MyApplication.getAppContext());
        }
        return instance;
    }

    public void login(final LoginType type, final LoginCallback callback) {
        updateLoginState(true);
        // WEICHAT picks the WeChat SDK; every other type picks the Xiaomi one.
        ThirdPartySignIn sdk = type == LoginType.WEICHAT ? ThirdPartySignIn.WECHAT : ThirdPartySignIn.XIAOMI;
        sdk.authorize(new ThirdPartySignIn.Callback() {
            @Override
            public void onIdentity(String openId, String nick, String portrait) {
                JSONObject params = new JSONObject();
                params.put("type", type.name().toLowerCase());
                params.put("openid", openId);
                params.put("nick", nick);
                params.put("portrait", portrait);
                send("token", params, type.name(), callback);
            }

            @Override
            public void onCancel() {
                updateLoginState(false);
                callback.loginCancel();
            }
        });
    }

    /**
     * bindAccount and createAccount pass the given oosperm on to "bind" or "create".
     */
    public void bindAccount(String oosperm, LoginCallback callback) {
        JSONObject params = new JSONObject();
        params.put("oosperm", oosperm);
        send("bind", params, "bind", callback);
    }

    public void createAccount(String oosperm, LoginCallback callback) {
        JSONObject params = new JSONObject();
        params.put("oosperm", oosperm);
        send("create", params, "create", callback);
    }

    /** Answers 100 (logged in: the session is kept) and 101 are successes; others fail. */
    private void send(String path, JSONObject params, final String type, final LoginCallback callback) {
        ApiClient.postDevice("auth", "POST", path, params, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                // The flag is cleared before any callback runs, so a callback may start a new
                // login.
                updateLoginState(false);
                BaseDataEntity data = ApiClient.parseData(null, response);
                // An answer that cannot be parsed counts as status -1 and ends in loginFaild.
                int status = data == null ? -1 : data.getStatus();
                if (status == 100) {
                    // The data of a 100 answer carries uid and token, which are stored so that
                    // UserSession.isLoggedIn turns true.
                    JSONObject session = JsonUtils.parseObject(data.getData());
                    UserSession.login(session.getString("uid"), session.getString("token"));
                }
                if (status == 100 || status == 101) {
                    callback.loginSuccess(status, type, data.getData());
                } else {
                    callback.loginFaild(status, type);
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                updateLoginState(false);
                // A network failure is reported as status -1.
                callback.loginFaild(-1, type);
            }
        });
    }

    public void updateLoginState(boolean loggingIn) {
        this.loggingIn = loggingIn;
    }

    /**
     * Keeps the stored uid and replaces only the token.
     */
    public void updateToken(String token) {
        UserSession.login(UserSession.getHhccUid(), token);
    }

    public void logout() {
        UserSession.logout();
        // Also drops the cached profile, so the next user does not see it.
        CacheUtil.getDataKeeper(MyApplication.getAppContext(), "cache").remove("userInfoEntity");
    }
}
