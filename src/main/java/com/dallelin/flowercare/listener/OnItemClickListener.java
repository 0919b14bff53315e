package com.dallelin.flowercare.listener;

import android.view.View;

/** Taps on the rows of the app's lists. */
public interface OnItemClickListener {

    void onItemClick(View view, int position);

    default boolean onItemLongClick(View view, int position) {
        return false;
    }
}
