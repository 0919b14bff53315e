/*
 * After each scroll change of the tab strip, tells the listener whether the strip can no longer
 * scroll right, which is true at the right end; nothing is reported until
 * setOnOverScrolledListener has been called.
 */
package com.dallelin.flowercare.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

/** A tab strip that tells its listener whether it is scrolled to its right end. */
public class OverScrollTabLayout extends TabLayout {

    public interface OnOverScrolledListener {
        void overScrolled(boolean overScrolled);
    }

    private OnOverScrolledListener listener;

    public OverScrollTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnOverScrolledListener(OnOverScrolledListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (listener != null) {
            // Direction 1 means rightward, so false here means more tabs lie past the right edge.
            listener.overScrolled(!canScrollHorizontally(1));
        }
    }
}
