/*
 * Sets its text to three dots and starts a blink at construction, fading from full opacity to 0.2
 * over 600 ms and back again, repeating until stop clears the animation.
 */
package com.dallelin.flowercare.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/** Three dots blinking while a connection is being made. */
public class MovingDots extends AppCompatTextView {

    public MovingDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("● ● ●");
        AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
        blink.setDuration(600);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        startAnimation(blink);
    }

    public void stop() {
        clearAnimation();
    }
}
