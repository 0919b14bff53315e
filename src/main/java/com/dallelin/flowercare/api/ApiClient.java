/*
 * Sends every request through one shared OkHttpClient: request() builds the URL and body, adds the
 * token and enqueues the call, and the OkHttp callback posts the result to the main looper.
 * postBBS and both postDevice methods go through request(); the overload taking a
 * TextHttpResponseHandler wraps that handler in an ApiCallback. Apart from requests it tracks one
 * static ProgressDialog, shown and dismissed by the dialog methods, and checks connectivity.
 */
package com.dallelin.flowercare.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.utils.UserSession;
import com.dallelin.hhcc_common.base.utils.AppLog;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The backend client: {@code <baseUrl>/<service>/<path>}, GET parameters in the query, other
 * methods with a JSON body, the session token in the "token" header. Answers reach the callback
 * on the main thread.
 */
public class ApiClient {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * A single client for all calls, so connections and threads are shared between requests.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so callbacks run where they may touch views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most one dialog is tracked; showing a new one first dismisses the old one.
     */
    private static ProgressDialog progressDialog;

    public static void postBBS(String service, String method, String path, JSONObject params, ApiCallback callback) {
        request(service, method, path, params, callback);
    }

    public static void postDevice(String service, String method, String path, JSONObject params, ApiCallback callback) {
        request(service, method, path, params, callback);
    }

    public static void postDevice(Context context, String service, String method, String path, JSONObject params,
                                  final TextHttpResponseHandler handler) {
        request(service, method, path, params, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                // OkHttp delivers any HTTP response, error statuses included, as onSuccess, and
                // the handler always sees status 200 with no headers.
                handler.onSuccess(200, new Header[0], response);
            }

            @Override
            public void onFail(Call call, IOException e) {
                // Failures reach the handler with status 0 and a null body.
                handler.onFailure(0, new Header[0], (String) null, e);
            }

            @Override
            public void onFinish() {
                handler.onFinish();
            }
        });
    }

    private static void request(String service, String method, String path, JSONObject params, final ApiCallback callback) {
        // For example, service "bbs" and path "post/list" give "<baseUrl>/bbs/post/list";
        // HttpUrl.parse returns null for a base address that is not http or https, and newBuilder
        // then throws.
        HttpUrl.Builder url = HttpUrl.parse(AppConfig.baseUrl + "/" + service + "/" + path).newBuilder();
        RequestBody body = null;
        if ("GET".equals(method)) {
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // Each value becomes text through String.valueOf, so {"page":2} adds ?page=2
                    // and a null value is sent as "null".
                    url.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        } else {
            // Other methods always get a body, "{}" when params is null, because OkHttp rejects
            // POST or PUT without one; GET keeps a null body because OkHttp rejects a GET that has
            // one.
            body = RequestBody.create(JSON_TYPE, params == null ? "{}" : JSON.toJSONString(params));
        }
        Request.Builder builder = new Request.Builder().url(url.build()).method(method, body);
        String token = UserSession.getToken();
        // The header is left out when the token is null or empty.
        if (!TextUtils.isEmpty(token)) {
            builder.header("token", token);
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // OkHttp calls back on its own thread; both steps are posted to the main looper,
                // with onFinish after onFail.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFail(call, e);
                        callback.onFinish();
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // The body is read here on the OkHttp thread so the main thread does no network
                // reading; string() also closes the response.
                final String text = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any status arrives here, so callers check the envelope themselves, e.g.
                        // with parseData.
                        callback.onSuccess(call, text);
                        callback.onFinish();
                    }
                });
            }
        });
    }

    /** The answer's envelope, or null where the text is not one. */
    public static BaseDataEntity parseData(Context context, String response) {
        try {
            // fastjson throws a RuntimeException subclass for malformed text, which is logged and
            // turned into null.
            return JSON.parseObject(response, BaseDataEntity.class);
        } catch (RuntimeException e) {
            AppLog.w("parseData " + e);
            return null;
        }
    }

    public static void showDialog(Activity activity) {
        showDialog(activity, "", true);
    }

    public static void showDialog(Activity activity, String message, boolean cancelable) {
        showDialog(activity, message, cancelable, 100);
    }

    /** max: the top of the dialog's progress scale (100, the percent of an upload). */
    public static void showDialog(Activity activity, String message, boolean cancelable, int max) {
        // Dismisses any dialog still showing so only the newest one is tracked.
        cancelDialog();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setMax(max);
        progressDialog.show();
    }

    public static void showDialogDirect(Activity activity, String message, boolean cancelable) {
        showDialog(activity, message, cancelable);
    }

    public static void cancelDialog() {
        if (progressDialog != null) {
            try {
                // Dismiss can throw when the activity's window is already gone; the error is only
                // logged and the reference is cleared either way.
                progressDialog.dismiss();
            } catch (RuntimeException e) {
                AppLog.w("cancelDialog " + e);
            }
            progressDialog = null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and the lack of an active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
