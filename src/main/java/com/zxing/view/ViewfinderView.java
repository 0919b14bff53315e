/*
 * Darkens the preview outside the camera framing rectangle and strokes that rectangle.
 * drawViewfinder only invalidates the view, and each onDraw reads the rectangle again from the
 * CameraManager singleton, drawing nothing while get() returns null.
 */
package com.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zxing.camera.CameraManager;

/**
 * 扫描框: darkens the preview outside the scan area and outlines it.
 */
public final class ViewfinderView extends View {

    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An alpha of 0x60 is 96 of 255, about 38% black, so the preview stays visible through the
        // mask.
        maskPaint.setColor(0x60000000);
        framePaint.setColor(0xFF4CAF50);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (CameraManager.get() == null) {
            return;
        }
        Rect frame = CameraManager.get().getFramingRect();
        int width = getWidth();
        int height = getHeight();
        // The top and bottom bands span the full width, while the side bands cover only frame.top
        // to frame.bottom, so no pixel is darkened twice.
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);
        canvas.drawRect(frame, framePaint);
    }
}
