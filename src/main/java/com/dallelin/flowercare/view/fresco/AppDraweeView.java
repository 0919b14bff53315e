/*
 * Fresco's SimpleDraweeView, with its code and layout constructors passed straight through and no
 * behaviour of its own.
 */
package com.dallelin.flowercare.view.fresco;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/** The app's network image view, on Fresco. */
public class AppDraweeView extends SimpleDraweeView {

    public AppDraweeView(Context context) {
        super(context);
    }

    public AppDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
