/*
 * Builds a vertical, centred column of four children in this order: reading icon, out-of-range
 * mark, name label and tip text. The constructor reads the icon and name from the layout
 * attributes. After that the page changes each part on its own: the icon through setNormalIconRes,
 * the mark through enableAbnormalIcon and disableAbnormalIcon (which also set the flag that
 * isNormal reports), and the tip's text and colour through setStateMessage and setAbnormalState.
 */
package com.dallelin.flowercare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallelin.flowercare.R;

/**
 * One reading on the device page: its icon (android:src), its name (android:text), a mark shown
 * while the reading is out of range, and the tip (below / normal / over) coloured by state.
 */
public class FlowerStateView extends LinearLayout {

    private final ImageView iconView;
    private final ImageView abnormalView;
    private final TextView messageView;
    /**
     * Set by enableAbnormalIcon and cleared by disableAbnormalIcon; it starts false, so a new view
     * reports normal.
     */
    private boolean abnormal;

    public FlowerStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        iconView = new ImageView(context);
        // Index 0 holds src and index 1 holds text, following the order of the attribute array; a
        // missing src gives a null drawable, which leaves the icon empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.text});
        iconView.setImageDrawable(a.getDrawable(0));
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        abnormalView = new ImageView(context);
        addView(abnormalView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView nameView = new TextView(context);
        nameView.setText(a.getText(1));
        // Recycled only after both values are read, because a TypedArray must not be used once it
        // has been recycled.
        a.recycle();
        nameView.setTextColor(Color.WHITE);
        addView(nameView);
        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        addView(messageView);
    }

    public void setNormalIconRes(int resId) {
        iconView.setImageResource(resId);
    }

    public void setAbnormalIconVisibility(int visibility) {
        abnormalView.setVisibility(visibility);
    }

    public void enableAbnormalIcon() {
        abnormal = true;
        abnormalView.setImageResource(R.drawable.red_point);
    }

    public void disableAbnormalIcon() {
        abnormal = false;
        abnormalView.setImageDrawable(null);
    }

    public boolean isNormal() {
        return !abnormal;
    }

    /** 1 below the range, 2 within it, 3 above it. */
    public void setAbnormalState(int state) {
        // Any value other than 1 or 2, such as 3 or 0, falls into the red branch.
        messageView.setTextColor(state == 2 ? Color.WHITE : state == 1 ? Color.rgb(255, 193, 7) : Color.rgb(244, 67, 54));
    }

    public void setStateMessage(String message) {
        messageView.setText(message);
    }
}
