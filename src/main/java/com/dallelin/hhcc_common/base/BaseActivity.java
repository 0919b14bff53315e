package com.dallelin.hhcc_common.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dallelin.hhcc_common.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's screens: once the layout is set it runs the set-up hooks in the order
 * title, views, listeners, data, and it registers on the one EventBus when the screen has
 * {@code @Subscribe} methods.
 */
public class BaseActivity extends AppCompatActivity {

    public Activity activity;
    public Activity context;
    public Context mContext;
    public Activity mActivity;
    /** True once fitStatusBar has laid the screen under a translucent status bar. */
    protected boolean mImmersive;
    private boolean hooksRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        mActivity = this;
        context = this;
        mContext = this;
        super.onCreate(savedInstanceState);
        if (EventBusHelper.hasSubscribers(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        runHooks();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        runHooks();
    }

    private void runHooks() {
        if (hooksRun) {
            return;
        }
        hooksRun = true;
        initTitle();
        initTitleBar();
        initView();
        initViews();
        initListener();
        initListeners();
        setListeners();
        initData();
    }

    protected void initTitle() {
    }

    protected void initTitleBar() {
    }

    protected void initView() {
    }

    protected void initViews() {
    }

    protected void initListener() {
    }

    protected void initListeners() {
    }

    protected void setListeners() {
    }

    protected void initData() {
    }

    /** Colours the status bar like the screen's title bar. */
    public void setupTitleBar(View titleBar) {
        if (titleBar != null && titleBar.getBackground() instanceof ColorDrawable) {
            getWindow().setStatusBarColor(((ColorDrawable) titleBar.getBackground()).getColor());
        }
    }

    /** Shows the title in the screen's title bar, whose return button closes the screen. */
    protected void setTitleWithBack(int titleRes) {
        ((TextView) findViewById(R.id.title_bar_title)).setText(titleRes);
        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showMessage(int resId) {
        showToast(getString(resId));
    }

    /** Toasts directly: TopicDetailsActivity2's own showToast calls showMessage. */
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Pads a title bar that is drawn under the status bar. */
    public void fitStatusBar(View titleBar) {
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop() + getStatusBarHeight(), titleBar.getPaddingRight(), titleBar.getPaddingBottom());
    }

    /** Opened for a result so that onActivityResult runs on return. */
    public void openActivity(Class<?> cls) {
        startActivityForResult(new Intent(this, cls), 0);
    }

    public void startForResult(Class<?> cls, int requestCode) {
        startActivityForResult(new Intent(this, cls), requestCode);
    }

    public void showToastMessage(String message) {
        showToast(message);
    }

    public void showErrorToast(int resId) {
        showToast(getString(resId));
    }

    protected int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /** Lays the screen under a translucent status bar and pads the title bar by its height. */
    protected void fitStatusBar(View titleBar, boolean immersive) {
        if (immersive) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop() + getStatusBarHeight(),
                    titleBar.getPaddingRight(), titleBar.getPaddingBottom());
            mImmersive = true;
        }
    }

    public void showErrorMessage(int resId) {
        showToast(getString(resId));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
