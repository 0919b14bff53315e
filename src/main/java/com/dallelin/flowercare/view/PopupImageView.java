package com.dallelin.flowercare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The preview of the photo attached to a comment. */
public class PopupImageView extends ImageView {

    public PopupImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
