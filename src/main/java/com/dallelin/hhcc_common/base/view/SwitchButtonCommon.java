package com.dallelin.hhcc_common.base.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CheckBox;

import com.dallelin.hhcc_common.R;

/**
 * A checkbox drawn as a sliding switch from bitmaps. Its checked state lives in its own field and
 * changes only when setChecked runs.
 */
public class SwitchButtonCommon extends CheckBox {
    private static final int MSG_ANIMATE = 1000;

    /**
     * The number of milliseconds per frame.
     */
    public static final int FRAME_DELAY_MS = 16;

    // Touch and animation constants. Some of these are set in init, since
    // they depend on the device configuration.
    private final float maxSpeedDp = 350;  // Animation speed in dp per second
    private final float topOffsetDp = 15;      // Padding above the switch bitmap
    private int touchSlop;       // Slop for touch events
    private int tapTimeout;      // Tap timeout for tap detection
    private float maxAnimationSpeed;      // The maximum speed during animation

    // Dimensions of the switch bitmaps and the limits of the thumb's travel.
    private float maskWidth;
    private float maskHeight;
    private float thumbWidth;
    private float leftLimit, rightLimit;

    // Paint for drawing these bitmaps
    private Paint paint;

    // These bitmaps store the main parts of the switch button.
    private Bitmap backgroundBitmap;
    private Bitmap thumbBitmap;

    // These bitmaps store the drawable for the thumb's two states.
    private Bitmap pressedBitmap;
    private Bitmap normalBitmap;

    private Bitmap frameBitmap;
    private Bitmap maskBitmap;

    // Used for clipping the drawn thumb pixels
    private RectF maskRect;
    private PorterDuffXfermode xfermode;

    // Animation state
    private float animationPosition;
    private float animationSpeed;

    private float thumbPosition;
    private float thumbX;

    private float downX, downY;
    private float touchStartPosition;
    private boolean dragPastMiddle;

    private boolean animating;
    private final Handler frameHandler = new FrameHandler();
    private ClickTask clickTask;

    private ViewParent parentView;
    private OnCheckedChangeListener checkedListener;
    private boolean dispatching;
    private OnCheckedChangeListener widgetCheckedListener;

    private final int onAlpha = 255;
    private int alpha = onAlpha;

    /**
     * Backs isChecked. super.setChecked is never called, so this field is the only checked state
     * read here. It has no initializer, which would run after the super constructor and undo the
     * state that constructor sets from the checked attribute.
     */
    private boolean checked;

    private float topOffset;

    public SwitchButtonCommon(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }
    public SwitchButtonCommon(Context context) {
        this(context, null);
    }
    public SwitchButtonCommon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    private void init(Context context) {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        Resources resources = context.getResources();
        // A touch counts as a tap only if it is shorter than the pressed-state duration plus the
        // tap timeout.
        tapTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        backgroundBitmap = BitmapFactory.decodeResource(resources, R.mipmap.view_switchbutton_bg);
        pressedBitmap = BitmapFactory.decodeResource(resources, R.mipmap.view_switchbutton_pressed);
        normalBitmap = BitmapFactory.decodeResource(resources, R.mipmap.view_switchbutton_normal);
        frameBitmap = BitmapFactory.decodeResource(resources, R.mipmap.view_switchbutton_frame);
        maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.view_switchbutton_mask);
        thumbBitmap = normalBitmap;
        thumbWidth = pressedBitmap.getWidth();
        maskWidth = maskBitmap.getWidth();
        maskHeight = maskBitmap.getHeight();
        // Thumb travel is measured at the thumb's center. With a 40 px thumb and a 100 px mask,
        // positions run from 20 to 80.
        leftLimit = maskWidth - thumbWidth / 2.0f;
        rightLimit = thumbWidth / 2.0f;

        thumbPosition = checked ? rightLimit : leftLimit;
        thumbX = positionToThumbX(thumbPosition);

        float density = getResources().getDisplayMetrics().density;
        // Converts dp per second to pixels per second and rounds, e.g. 350 × 2.0 + 0.5 → 700.
        maxAnimationSpeed = (int) (maxSpeedDp * density + 0.5f);
        // Converts 15 dp to pixels and rounds, e.g. 45 at density 3.0. It is used above the
        // bitmaps here and added again below them in onMeasure.
        topOffset = (int) (density * topOffsetDp + 0.5f);

        // The layer bounds sit topOffset down, matching where every bitmap is drawn.
        maskRect = new RectF(0, topOffset, maskBitmap.getWidth(), maskBitmap.getHeight() + topOffset);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A disabled switch draws at half opacity: 255 / 2 = 127 by integer division.
        alpha = enabled ? onAlpha : onAlpha / 2;
        super.setEnabled(enabled);
    }

    /**
     * Returns the checked state of the switch button.
     *
     * @return The current checked state of the button. This will return true
     *      if the switch button is in the 'on' position.
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Toggles the state of the switch button.
     */
    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * Commits the state 10 ms later from the message queue, not inside the animation step.
     */
    private void setCheckedDelayed(final boolean checked) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setChecked(checked);
            }
        }, 10);
    }

    /**
     * Sets the checked state of the switch button and dispatches
     * listener events.
     *
     * @param checked Whether the switch button is on or not.
     */
    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            thumbPosition = checked ? rightLimit : leftLimit;
            thumbX = positionToThumbX(thumbPosition);
            invalidate();

            // Guards against re-entry. If a listener calls setChecked, the state still changes but
            // no second round of callbacks is sent.
            if (!dispatching) {
                dispatching = true;
                if (checkedListener != null) {
                    checkedListener.onCheckedChanged(this, this.checked);
                }
                if (widgetCheckedListener != null) {
                    widgetCheckedListener.onCheckedChanged(this, this.checked);
                }
                dispatching = false;
            }
        }
    }

    /**
     * Register a callback to be invoked when the checked state of this button
     * changes.
     *
     * @param listener the callback to call on checked state change
     */
    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListener = listener;
    }

    /**
     * Registers a second callback to be invoked when the checked state changes.
     *
     * @param listener the callback to call on checked state change
     */
    void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
        // A second, package-private listener, called after the public one for the same change.
        widgetCheckedListener = listener;
    }

    /* (non-Javadoc)
     * @see android.widget.CompoundButton#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        final float deltaX = Math.abs(x - downX);
        final float deltaY = Math.abs(y - downY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Disallow the parent to intercept touch events.
                requestParentNoIntercept();
                downX = x;
                downY = y;
                thumbBitmap = pressedBitmap;
                touchStartPosition = checked ? rightLimit : leftLimit;
                break;
            case MotionEvent.ACTION_UP:
                thumbBitmap = normalBitmap;
                final float eventTimeDelta = event.getEventTime() - event.getDownTime();
                // A tap needs both deltas under the touch slop and a duration under tapTimeout.
                // Anything else is treated as a drag and animates.
                if (deltaY < touchSlop && deltaX < touchSlop && eventTimeDelta < tapTimeout) {
                    if (clickTask == null) {
                        clickTask = new ClickTask();
                    }
                    // post returns false when the message cannot be queued. In that case the click
                    // runs at once.
                    if (!post(clickTask)) {
                        performClick();
                    }
                } else {
                    startAnimation(dragPastMiddle ? false : true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float delta = event.getEventTime() - event.getDownTime();
                // current position
                thumbPosition = touchStartPosition + event.getX() - downX;
                if (thumbPosition >= leftLimit) {
                    thumbPosition = leftLimit;
                }
                if (thumbPosition <= rightLimit) {
                    thumbPosition = rightLimit;
                }
                dragPastMiddle = thumbPosition > (leftLimit - rightLimit) / 2 + rightLimit;
                thumbX = positionToThumbX(thumbPosition);
                break;
        }
        invalidate();
        // A disabled switch still updates its drawing but returns false, so it does not receive
        // the rest of the gesture.
        return isEnabled();
    }

    @Override
    public boolean performClick() {
        // No state is set here. stepAnimation sets it later through setCheckedDelayed.
        startAnimation(!checked);
        return true;
    }

    private void requestParentNoIntercept() {
        // Keeps a scrolling parent from taking over the drag once the finger is down.
        parentView = getParent();
        if (parentView != null) {
            parentView.requestDisallowInterceptTouchEvent(true);
        }
    }

    private float positionToThumbX(float position) {
        // Converts a center position to the bitmap's left edge, e.g. 80 with a 40 px thumb → 60.
        return position - thumbWidth / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing goes into an offscreen layer bounded by maskRect, so the SRC_IN step below
        // composites only against the mask, not the window.
        canvas.saveLayerAlpha(maskRect, alpha, Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG |
                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        // Draw the mask as the background for the other drawable. Intersection
        // of the two pixels mask it.
        canvas.drawBitmap(maskBitmap, 0, topOffset, paint);

        // XFER mode just draws pixels such that their intersecting
        // with the intersection of the mask and base only. The backdrop
        // color doesn't matter
        paint.setXfermode(xfermode);

        // The background slides with the thumb. With SRC_IN, only its pixels inside the opaque
        // mask survive.
        canvas.drawBitmap(backgroundBitmap, thumbX, topOffset, paint);

        // Reset before the frame and thumb so they draw normally on top. Left set, it would clip
        // them to the mask too.
        paint.setXfermode(null);
        // Normal mode for the trim
        canvas.drawBitmap(frameBitmap, 0, topOffset, paint);
        // Normal for the thumb
        canvas.drawBitmap(thumbBitmap, thumbX, topOffset, paint);
        // No more layering effects for anything after this point
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored. The size is the mask width by the mask height plus topOffset
        // above and below, e.g. 60 + 2 × 45 = 150.
        setMeasuredDimension((int) maskWidth, (int) (maskHeight + 2 * topOffset));
    }

    /**
     * true gives a negative speed and false a positive one. The first step runs at once and each
     * later one FRAME_DELAY_MS after the last.
     */
    private void startAnimation(boolean direction) {
        animating = true;
        animationSpeed = direction ? -maxAnimationSpeed : maxAnimationSpeed;
        animationPosition = thumbPosition;
        new AnimationTask().run();
    }

    private void stopAnimation() {
        animating = false;
    }

    private void stepAnimation() {
        // Movement per frame is speed × 16 / 1000, e.g. 700 px/s → 11.2 px.
        animationPosition += animationSpeed * FRAME_DELAY_MS / 1000;
        if (animationPosition <= rightLimit) {
            stopAnimation();
            animationPosition = rightLimit;
            setCheckedDelayed(true);
        }
        else if (animationPosition >= leftLimit) {
            stopAnimation();
            animationPosition = leftLimit;
            setCheckedDelayed(false);
        }
        setThumbPosition(animationPosition);
    }

    private void setThumbPosition(float position) {
        thumbPosition = position;
        thumbX = positionToThumbX(thumbPosition);
        invalidate();
    }

    /**
     * Posted so that the click runs after the current touch event has finished.
     */
    private final class ClickTask implements Runnable {
        @Override
        public void run() {
            performClick();
        }
    }

    private final class AnimationTask implements Runnable {
        @Override
        public void run() {
            // Clearing animating ends the loop, and any frame already queued then does nothing.
            if (animating) {
                stepAnimation();
                requestAnimationFrame(this);
            }
        }
    }

    private class FrameHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ANIMATE:
                    // Messages that carry no Runnable are dropped.
                    if (msg.obj != null) {
                        ((Runnable) msg.obj).run();
                    }
                    break;
            }
        }
    }

    /**
     * Schedules a callback for the next animation frame.
     *
     * @param runnable The Runnable that should be run on the next frame.
     */
    public void requestAnimationFrame(Runnable runnable) {
        // Each frame is a fresh message, delayed by FRAME_DELAY_MS on the handler of the thread
        // that created the view.
        final Message message = new Message();
        message.what = MSG_ANIMATE;
        message.obj = runnable;
        frameHandler.sendMessageDelayed(message, FRAME_DELAY_MS);
    }


    /**
     * Pauses before the next frame of animation plays.
     *
     * @param runnable The Runnable that should be run on the next frame.
     */
    public void requestFrameDelay(Runnable runnable, long delay) {
        final Message message = new Message();
        message.what = MSG_ANIMATE;
        message.obj = runnable;
        frameHandler.sendMessageDelayed(message, delay);
    }
}
