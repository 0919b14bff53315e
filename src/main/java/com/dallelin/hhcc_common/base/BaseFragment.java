package com.dallelin.hhcc_common.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's pages: once the page's view exists it runs the set-up hooks in the order
 * title, views, listeners, data, and it registers on the one EventBus when the page has
 * {@code @Subscribe} methods.
 */
public class BaseFragment extends Fragment {

    public Activity activity;
    public View rootView;
    public View contentView;
    /** Whether the page's view exists. */
    public boolean isAlive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (EventBusHelper.hasSubscribers(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        contentView = view;
        isAlive = true;
        initParams();
        initTitle();
        initTitleBar();
        initOthers();
        bindViews();
        initView();
        initViews();
        initListener();
        initListeners();
        setListeners();
        initData();
    }

    protected void initParams() {
    }

    protected void initTitle() {
    }

    protected void initTitleBar() {
    }

    protected void initOthers() {
    }

    protected void bindViews() {
    }

    protected void onLazyLoad() {
    }

    protected void onFirstVisible() {
    }

    protected void onVisibleChanged() {
    }

    protected void updateData() {
    }

    protected void releaseResources() {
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

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /** Also safe once the page has left its screen (an answer that came late). */
    public void showToast(int resId) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(int resId) {
        showToast(resId);
    }

    public void showMessage(String message) {
        showToast(message);
    }

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(getActivity(), cls));
    }

    @Override
    public void onDestroyView() {
        isAlive = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
