/*
 * Stand-in for the device camera (the host has none): the camera "sees" one picture, set by a
 * test or the start command, and hands it out as each preview frame. No picture: a blank view.
 */
package com.zxing.camera;

import android.graphics.Bitmap;

public final class CameraFrames {

    private static Bitmap picture;

    private CameraFrames() {
    }

    public static synchronized void setPicture(Bitmap bitmap) {
        picture = bitmap;
    }

    static synchronized Bitmap nextFrame() {
        return picture;
    }
}
