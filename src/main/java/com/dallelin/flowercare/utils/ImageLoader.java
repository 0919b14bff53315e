package com.dallelin.flowercare.utils;

import android.net.Uri;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

/** Shows images by address: Fresco views load through Fresco, other image views by their URI. */
public class ImageLoader {

    public static void displayImage(String url, ImageView view) {
        if (url == null) {
            return;
        }
        if (view instanceof SimpleDraweeView) {
            ((SimpleDraweeView) view).setImageURI(Uri.parse(url));
        } else {
            view.setImageURI(Uri.parse(url));
        }
    }

    public static void displayImageDP(String url, ImageView view, int sizeDp) {
        displayImage(url, view);
    }

    public static void displayImagePX(String url, ImageView view, int sizePx) {
        displayImage(url, view);
    }

    /** The address of the picture at that width; the backend serves one size. */
    public static String getAbsUrlPX(String url, int widthPx) {
        return url;
    }

    public static void clearImageCacheDP(String url, int sizeDp) {
        clearImageCachePX(url, sizeDp);
    }

    public static void clearImageCachePX(String url, int sizePx) {
        if (url != null) {
            Fresco.getImagePipeline().evictFromCache(Uri.parse(url));
        }
    }
}
