package com.dallelin.hhcc_common.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's screens: once the layout is set it runs the set-up hooks in the order
 * title, views, listeners, data, and it registers on the one EventBus when the screen has
 * {@code @Subscribe} methods.
 */
public class BaseActivity extends AppCompatActivity {

    public Activity activity;
    public Context context;
    public Activity mActivity;
    private boolean hooksRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        mActivity = this;
        context = this;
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

    public void setTitleBar(View titleBar) {
        setupTitleBar(titleBar);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Pads a title bar that is drawn under the status bar. */
    public void fitStatusBar(View titleBar) {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop() + height, titleBar.getPaddingRight(), titleBar.getPaddingBottom());
    }

    /** Opened for a result so that onActivityResult runs on return. */
    public void openActivity(Class<?> cls) {
        startActivityForResult(new Intent(this, cls), 0);
    }

    public void showToastMessage(String message) {
        showToast(message);
    }

    public void showErrorToast(int resId) {
        showToast(getString(resId));
    }

    public void showErrorMessage(int resId) {
        showToast(getString(resId));
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
