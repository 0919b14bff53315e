package com.dallelin.hhcc_common.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A two-page scroll view: page one is one screen tall, page two holds a list. It reports the page
 * it comes to rest on, and leaves touches to page two's list unless that list is at its top.
 */
public class ScrollViewCommon extends ScrollView {

    public interface OnScrollPageChangedListener {
        void onScrollPageTop();

        void onScrollPageOne();

        void onScrollPageTwo();
    }

    private int webViewHeight;
    private int childTotalHeight;
    private boolean webViewIsTop = true;
    private int page = -1;
    private OnScrollPageChangedListener listener;

    public ScrollViewCommon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWebViewHeight(int height) {
        webViewHeight = height;
    }

    public void setChildTotalHeight(int height) {
        childTotalHeight = height;
    }

    public void setWebViewIsTop(boolean isTop) {
        webViewIsTop = isTop;
    }

    public void setOnScrollPageChangedListener(OnScrollPageChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (page == 2 && !webViewIsTop) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int newPage = t <= 0 ? 0 : t < Math.min(webViewHeight, childTotalHeight - webViewHeight) / 2 ? 1 : 2;
        if (newPage == page || listener == null) {
            return;
        }
        page = newPage;
        if (newPage == 0) {
            listener.onScrollPageTop();
            listener.onScrollPageOne();
        } else if (newPage == 1) {
            listener.onScrollPageOne();
        } else {
            listener.onScrollPageTwo();
        }
    }
}
