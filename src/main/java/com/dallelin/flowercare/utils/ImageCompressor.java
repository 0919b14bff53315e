/*
 * Turns photo files into JPEG files for upload, and downloads images into the shared pictures
 * folder. Both compress methods decode a bitmap and hand it to write, which owns and recycles it.
 * The sized one first reads only the image bounds, to pick a power-of-two sample size. Each method
 * reports success as a boolean and logs an I/O failure instead of throwing it.
 */
package com.dallelin.flowercare.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dallelin.hhcc_common.base.utils.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Photo files for upload and saving; every method blocks and runs off the main thread. */
public class ImageCompressor {

    /**
     * Longest side, in pixels, a decoded photo may keep.
     */
    private static final int MAX_SIDE = 1920;

    /** Re-encodes src as a JPEG of the given quality at dst. */
    public static boolean compressBitmap(String src, String dst, int quality) {
        // A file the decoder cannot read gives a null bitmap, so write returns false.
        return write(BitmapFactory.decodeFile(src), dst, quality);
    }

    /** Like compressBitmap, first scaling a large photo down to at most MAX_SIDE pixels a side. */
    public static boolean compressBitmapWithSize(String src, String dst, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        int sample = 1;
        // Doubles the sample until the longest side fits; for 4000x3000, 4000 > 1920 gives 2, 2000
        // > 1920 gives 4, and 1000 stops, decoding about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return write(BitmapFactory.decodeFile(src, options), dst, quality);
    }

    /**
     * Returns false for a null bitmap, and otherwise the result of compress; a failure to open or
     * close dst also gives false.
     */
    private static boolean write(Bitmap bitmap, String dst, int quality) {
        if (bitmap == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(dst)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            AppLog.w("compress " + e);
            return false;
        } finally {
            // Frees the pixels on success and on failure alike, so a bitmap passed in must not be
            // used afterwards.
            bitmap.recycle();
        }
    }

    /** Downloads imageUrl into the pictures folder as fileName.jpg. */
    public static boolean saveImageToPicture(Context context, String fileName, String imageUrl) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(imageUrl).build()).execute()) {
            // A failed HTTP answer, or a pictures folder that cannot be made, returns false before
            // any file is written.
            if (!response.isSuccessful() || (!dir.exists() && !dir.mkdirs())) {
                return false;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(new File(dir, fileName + ".jpg"))) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read signals the end; a file of the same name is
                // overwritten.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            AppLog.w("saveImageToPicture " + e);
            return false;
        }
    }
}
