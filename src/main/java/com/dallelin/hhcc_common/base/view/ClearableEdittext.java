/*
 * Shows a half-size system clear icon as the right compound drawable while the field holds text; a
 * tap released over that icon empties the field. Emptying the field runs onTextChanged again with
 * length 0, which removes the icon, so the icon and the text stay in step.
 */
package com.dallelin.hhcc_common.base.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/** An edit text with a clear button at its end while it holds text. */
public class ClearableEdittext extends EditText {

    private final Drawable clearIcon;

    public ClearableEdittext(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        // The bounds are half the intrinsic size, and the touch test measures the hit area with
        // this bound width.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth() / 2, clearIcon.getIntrinsicHeight() / 2);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Guards the case where the superclass calls this override before this constructor has
        // assigned clearIcon.
        if (clearIcon != null) {
            setCompoundDrawables(null, null, text.length() > 0 ? clearIcon : null, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable. The hit area is the icon's width inside the right
        // padding: width 300, padding 10 and icon 24 give x above 266.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
            setText("");
            // Returning true consumes the release, so the superclass does not also handle it.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
