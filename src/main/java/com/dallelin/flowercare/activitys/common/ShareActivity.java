/*
 * Runs a share page that reads the share origin, title data and URL from the launching Intent,
 * builds one Umeng ShareAction around a web card for that URL, and shows the same URL in an
 * embedded WebView. Each platform button calls shareToPlatform, which needs storage permission. If
 * the permission is missing, the chosen platform is parked in pendingMedia and
 * onRequestPermissionsResult resumes the share under request code 101. Share outcomes come back to
 * ShareResultListener as toasts, helped by onActivityResult forwarding results to UMShareAPI. The
 * buttons rely on shareAction having been built by initData, so a share before that point would
 * find it null.
 */
package com.dallelin.flowercare.activitys.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.utils.ResourceUtils;
import com.dallelin.flowercare.utils.permission.PermissionUtils;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.dallelin.hhcc_common.base.utils.ClipboardUtils;
import com.dallelin.hhcc_common.base.utils.AppLog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareActivity extends BaseActivity {

    /**
     * 若为true，则将locale语言参数加到url后面
     */
    private boolean appendLocale = false;

    private WebView webView;
    private TextView qqShareText;
    private TextView weixinShareText;
    private TextView wxCircleShareText;
    private TextView sinaWeiboShareText;
    private TextView copyShareText;
    private ShareResultListener shareListener;

    private String shareUrl;
    private String shareTitle;
    private String photoUrl;
    private String shareContent;
    /**
     * Set only for the two known origins in initData; any other origin leaves it null when the
     * card is built.
     */
    private UMImage shareThumb;
    private ShareAction shareAction;
    /**
     * Platform picked while the permission request is outstanding; it is not cleared afterwards,
     * so each grant reuses the most recent choice.
     */
    private SHARE_MEDIA pendingMedia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
    }

    @Override
    protected void initTitle() {
        setupTitleBar(findViewById(R.id.title_bar));

        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_bar_title)).setText(ResourceUtils.getString(R.string.activity_share_page_title));
    }

    @Override
    protected void initView() {
        webView = (WebView) findViewById(R.id.share_wv);
        qqShareText = (TextView) findViewById(R.id.share_tv_qq);
        weixinShareText = (TextView) findViewById(R.id.share_tv_weixin);
        wxCircleShareText = (TextView) findViewById(R.id.share_tv_wxcircle);
        sinaWeiboShareText = (TextView) findViewById(R.id.share_tv_sinaweibo);
        copyShareText = (TextView) findViewById(R.id.share_tv_copy);
    }

    @Override
    protected void initListeners() {
        shareListener = new ShareResultListener();

        webView.getSettings().setJavaScriptEnabled(true);
        // Every link tapped inside the page is reloaded in this same WebView, and true marks the
        // navigation as handled here instead of by another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                view.loadUrl(url);
                return true;
            }
        });

        qqShareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Installation is queried on each click, so installing QQ while this page is open
                // takes effect on the next tap.
                boolean installed = UMShareAPI.get(mActivity).isInstall(mActivity,SHARE_MEDIA.QQ);

                if(installed){
                    shareToPlatform(SHARE_MEDIA.QQ);
                }else{
                    ShareActivity.this.showToast("您还没有安装QQ");
                }
            }
        });
        weixinShareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean installed = UMShareAPI.get(mActivity).isInstall(mActivity,SHARE_MEDIA.WEIXIN);
                if(installed){
                    shareToPlatform(SHARE_MEDIA.WEIXIN);
                }else{
                    ShareActivity.this.showToast("您还没有安装微信");
                }
            }
        });
        wxCircleShareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moments is reached through the WeChat app, so the WEIXIN install check also
                // guards the WEIXIN_CIRCLE share.
                boolean installed = UMShareAPI.get(mActivity).isInstall(mActivity,SHARE_MEDIA.WEIXIN);
                if(installed) {
                    shareToPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
                }else{
                    ShareActivity.this.showToast("您还没有安装微信");
                }
            }
        });
        sinaWeiboShareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Weibo gets no install check and goes straight to the permission and share path.
                shareToPlatform(SHARE_MEDIA.SINA);
            }
        });
        copyShareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardUtils.copyToClipboardToast(getApplicationContext(), shareContent + " " + shareUrl, getString(R.string.toast_link_copied));
            }
        });
    }

    private void shareToPlatform(SHARE_MEDIA platform) {
        // The share proceeds only while WRITE_EXTERNAL_STORAGE is held, and the platform and
        // callback are set again on the shared ShareAction instance for each tap.
        if (PermissionUtils.checkSelfPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            shareAction
                    .setPlatform(platform)
                    .setCallback(shareListener)
                    .share();
        } else {
            // 请求权限并记录等待分享的平台
            pendingMedia = platform;
            PermissionUtils.requestPermissions(mActivity,
                                               new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                               101);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 matches the request code used in shareToPlatform, so other permission results only
        // reach the superclass.
        if (requestCode == 101) {
            // 通过回调获取权限的申请结果
            if (PermissionUtils.checkPermissionsResult(grantResults)) {
                // 分享
                if (pendingMedia != null) {
                    // Re-enters shareToPlatform, which now finds the permission granted and
                    // shares. If the check still fails, it asks again.
                    shareToPlatform(pendingMedia);
                }
            } else {
                // 申请权限被拒绝，给予提示
                PermissionUtils.showPermissionDialog(mActivity, "分享图片需要[读写手机存储]权限\n请点击\"设置\"-\"权限管理\"-开启[读写手机存储]权限。");
            }
        }
    }

    @Override
    protected void initData() {
        // Precondition: the Intent must carry shareOrigin, because a switch on a null String
        // throws NullPointerException. Unknown origins leave the title, content and thumbnail
        // null.
        switch (getIntent().getStringExtra("shareOrigin")) {
            case "FlowerCareActivity":
                // The title is formatted from the plant name and the integer growth time, which
                // defaults to 0 when the extra is absent.
                shareTitle = ResourceUtils.getString(R.string.activity_share_plant_title, getIntent().getStringExtra("plantName"), getIntent().getIntExtra("growthTime",0));
                shareContent = ResourceUtils.getString(R.string.activity_share_plant_content);
                photoUrl = getIntent().getStringExtra("photoUrl");
                // An empty photoUrl falls back to the app icon. The photoUrl extra must be
                // present, because calling length() on null throws.
                if (photoUrl.length() == 0) {
                    shareThumb = new UMImage(mActivity.getApplicationContext(), "http://assets.example/app_icon.png");
                } else {
                    shareThumb = new UMImage(mActivity.getApplicationContext(), photoUrl);
                }
                break;
            case "UserCenterActivity":
                shareTitle = ResourceUtils.getString(R.string.activity_share_usercenter_title);
                shareContent = ResourceUtils.getString(R.string.activity_share_usercenter_content);
                shareThumb = new UMImage(mActivity.getApplicationContext(), "http://assets.example/app_icon.png");
                break;
            default:
                break;
        }
        shareUrl = getIntent().getStringExtra("shareUrl");

        if (appendLocale) {
            //增加locale语言参数到url
            String country = getResources().getConfiguration().locale.getCountry();
            // Taiwan and mainland China both map to zh-CN and every other country maps to en-US.
            // For example, country "TW" appends "&locale=zh-CN". The "&" assumes shareUrl already
            // has a query string.
            if ("CN".equals(country) || "TW".equals(country)) {
                shareUrl += ("&locale=" + "zh-CN");
            } else {
                shareUrl += ("&locale=" + "en-US");
            }
        }

        // The locale step runs before the card is built and the page is loaded, so the shared link
        // and the displayed page use the same final URL.
        AppLog.d("分享地址:" + shareUrl);

        //配置分享内容
        buildShareContent();

        //加载分享url
        webView.loadUrl(shareUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result to UMShareAPI lets the SDK finish shares that return through another
        // app's activity, which is how shareListener gets its callback.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    private class ShareResultListener implements UMShareListener {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            AppLog.d("platform" + platform);

            // Compares the enum's name, so a WeChat favorite gets the "saved" toast and every
            // other platform gets the "shared" toast.
            if (platform.name().equals("WEIXIN_FAVORITE")) {
                ShareActivity.this.showToast("收藏成功啦");
            } else {
                ShareActivity.this.showToast("分享成功啦");
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

            ShareActivity.this.showToast("分享失败啦");
            // getMessage() can be null, in which case the log reads "throw:null".
            AppLog.e("throw:" + t.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ShareActivity.this.showToast("分享取消啦");
        }

        /**
         * Nothing is shown when a share starts; only the end states produce toasts.
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }
    }

    /**
     * Wraps shareUrl in a UMWeb card carrying the title, thumbnail and description, and attaches
     * both that card and the plain content text to a fresh ShareAction. Calling it again replaces
     * the action the buttons use.
     */
    private void buildShareContent() {
        UMWeb webContent = new UMWeb(shareUrl);
        webContent.setTitle(shareTitle);
        webContent.setThumb(shareThumb);
        webContent.setDescription(shareContent);
        shareAction = new ShareAction(mActivity);
        shareAction.withText(shareContent).withMedia(webContent);
    }
}
