/*
 * A text view whose setValue replaces its text with the given reading string, exactly as passed
 * in.
 */
package com.dallelin.flowercare.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/** A pot's reading shown as its number. */
public class HomePotView extends AppCompatTextView {

    public HomePotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(String value) {
        setText(value);
    }
}
