package com.dallelin.flowercare.view;

import android.support.v7.widget.RecyclerView;

/**
 * Follows a list's scroll for a title bar over its top: onTranslate gives 0..255 while the first
 * titleBarHeight pixels scroll by, then onHide on scrolling down and onShow on scrolling up.
 */
public abstract class ScrollListener extends RecyclerView.OnScrollListener {

    private float titleBarHeight = 1;
    private int scrolled;

    public void setTitleBarHeight(float height) {
        titleBarHeight = Math.max(height, 1);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        scrolled = Math.max(0, scrolled + dy);
        if (scrolled <= titleBarHeight) {
            onTranslate((int) (255 * scrolled / titleBarHeight));
            onShow();
        } else if (dy > 0) {
            onTranslate(255);
            onHide();
        } else if (dy < 0) {
            onShow();
        }
    }

    public abstract void onHide();

    public abstract void onShow();

    public abstract void onTranslate(int translation);
}
