package com.dallelin.flowercare.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical list manager for lists inside a scroll view: the list measures all its rows (the
 * support library's auto-measure does this for wrap_content lists).
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }
}
