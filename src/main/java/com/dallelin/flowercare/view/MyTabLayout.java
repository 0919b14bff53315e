package com.dallelin.flowercare.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

/** The channel tabs of the post composer. */
public class MyTabLayout extends TabLayout {

    public MyTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
