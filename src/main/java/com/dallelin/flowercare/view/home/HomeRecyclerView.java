package com.dallelin.flowercare.view.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** A list that tells its listener whether it is scrolled to its top (the page above may then take the scroll). */
public class HomeRecyclerView extends RecyclerView {

    public interface OnScrollChangedListener {
        void onScrollTop(boolean isTop);
    }

    public HomeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListenter(final OnScrollChangedListener listener) {
        if (listener == null) {
            return;
        }
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                listener.onScrollTop(!canScrollVertically(-1));
            }
        });
    }
}
