/*
 * Chooses one URL from the intent in a fixed order and loads it in a WebView. A plain
 * WebViewClient keeps link navigation inside that view. Back walks the page history before it
 * closes the screen.
 */
package com.dallelin.flowercare.activitys.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.hhcc_common.base.BaseActivity;

/**
 * Shows a web page: the extra "url", the intent's data, or the help page named by the extra
 * "webViewParam" (e.g. "faqLight"), which the backend serves.
 */
public class WebViewActivity extends BaseActivity {

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
    }

    @Override
    protected void initView() {
        webView = findViewById(R.id.web_view);
        // Without a client, a clicked link could be handed to another app instead of loading here.
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        String url = getIntent().getStringExtra("url");
        // The intent's data URI is used only when no "url" extra is given.
        if (url == null && getIntent().getData() != null) {
            url = getIntent().getData().toString();
        }
        if (url == null) {
            // The param is appended as it is: "faqLight" gives baseUrl + "/web/faq/faqLight".
            url = AppConfig.baseUrl + "/web/faq/" + getIntent().getStringExtra("webViewParam");
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Pages opened inside the view are left one by one before the activity itself is closed.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
