/*
 * Short view animations.
 */
package com.dallelin.flowercare.utils;

import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class AnimUtils {

    /** A short grow-and-back pulse on the like icon. */
    public static void praiseAnim(ImageView view) {
        // Scales from 1x to 1.4x about the view's centre in 150 ms; the one reversed repeat
        // shrinks it back, 300 ms in all, ending at normal size.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.4f, 1f, 1.4f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(150);
        pulse.setRepeatCount(1);
        pulse.setRepeatMode(ScaleAnimation.REVERSE);
        view.startAnimation(pulse);
    }
}
