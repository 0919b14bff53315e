package com.zxing.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * 相机管理: opens and closes the camera and hands preview frames to the decoder; the scan area is
 * the crop layout inside the container.
 */
public final class CameraManager {

    private static CameraManager cameraManager;

    private final RelativeLayout containerLayout;
    private final RelativeLayout cropLayout;
    private boolean open;

    private CameraManager(RelativeLayout containerLayout, RelativeLayout cropLayout) {
        this.containerLayout = containerLayout;
        this.cropLayout = cropLayout;
    }

    public static void init(Context context, RelativeLayout containerLayout, RelativeLayout cropLayout) {
        cameraManager = new CameraManager(containerLayout, cropLayout);
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        open = true;
    }

    public synchronized void closeDriver() {
        open = false;
    }

    /** The current preview frame, or null while the camera is closed or sees nothing. */
    public synchronized Bitmap requestPreviewFrame() {
        return open ? CameraFrames.nextFrame() : null;
    }

    /** The scan area in the container's coordinates. */
    public Rect getFramingRect() {
        int left = cropLayout.getLeft() - containerLayout.getPaddingLeft();
        int top = cropLayout.getTop() - containerLayout.getPaddingTop();
        return new Rect(left, top, left + cropLayout.getWidth(), top + cropLayout.getHeight());
    }
}
