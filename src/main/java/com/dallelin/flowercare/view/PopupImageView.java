package com.dallelin.flowercare.view;

import android.content.Context;
import android.util.AttributeSet;
import com.facebook.drawee.view.SimpleDraweeView;

/** The preview of the photo attached to a comment. */
public class PopupImageView extends SimpleDraweeView {

    public PopupImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
