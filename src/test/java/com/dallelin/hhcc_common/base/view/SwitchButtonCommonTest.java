/*
 * Checks touch handling of the common switch widget under Robolectric. Each test instance builds a
 * fresh activity holding a new, unchecked button. touch() sends a down, move and up sequence, then
 * runs the main looper for a second so any animation settles.
 */
package com.dallelin.hhcc_common.base.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SwitchButtonCommonTest {

    private final SwitchButtonCommon button;

    public SwitchButtonCommonTest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        button = new SwitchButtonCommon(activity);
        activity.setContentView(button);
    }

    /** A touch from x to x + dx, lasting the given time. */
    private void touch(float x, float dx, long millis) {
        // Events go straight to onTouchEvent at y = 40, with the move halfway through the
        // duration.
        button.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 40, 0));
        button.onTouchEvent(MotionEvent.obtain(0, millis / 2, MotionEvent.ACTION_MOVE, x + dx, 40, 0));
        button.onTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, x + dx, 40, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aTapTogglesTheSwitch() {
        touch(30, 0, 10);
        assertTrue(button.isChecked());
        touch(30, 0, 10);
        assertFalse(button.isChecked());
    }

    @Test
    public void theCheckedAttributeSetsTheStartState() {
        assertTrue(new SwitchButtonCommon(button.getContext(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.checked, "true").build()).isChecked());
    }

    @Test
    public void aDragEndsOnTheSideItWasDraggedTo() {
        // These are 600 ms drags, against the 10 ms taps. Ending 20 px left of 36 leaves the
        // switch checked, a 4 px drag keeps that state, and ending 20 px to the right unchecks it.
        touch(36, -20, 600);
        assertTrue(button.isChecked());
        touch(16, 4, 600);
        assertTrue(button.isChecked());
        touch(16, 20, 600);
        assertFalse(button.isChecked());
    }
}
