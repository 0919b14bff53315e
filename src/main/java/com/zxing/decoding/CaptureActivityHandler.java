/*
 * Runs a decode loop between the main thread and a worker HandlerThread. requestFrame takes a
 * preview frame from CameraManager and posts it to the worker; decode tries zxing's
 * MultiFormatReader on it and sends a success or failure message back to this main-looper handler.
 * A failure schedules the next frame after FRAME_INTERVAL_MS; a success stops the loop and passes
 * the result and the frame to the activity's handleDecode. The decoding flag gates every step, so
 * restartPreviewAndDecode resumes the loop and quitSynchronously ends it. CameraManager.init must
 * run before construction, because the constructor already requests a frame.
 */
package com.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dallelin.flowercare.activitys.device.AddFlowerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zxing.camera.CameraManager;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫码流程: takes preview frames from the camera, decodes them on a worker thread and hands the
 * first code found to the activity; frames without a code are followed by the next frame.
 */
public final class CaptureActivityHandler extends Handler {

    private static final int DECODE_SUCCEEDED = 1;
    private static final int DECODE_FAILED = 2;
    private static final long FRAME_INTERVAL_MS = 200L;

    private final AddFlowerActivity activity;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    private boolean decoding;

    public CaptureActivityHandler(AddFlowerActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // A null or empty format list falls back to QR codes only.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
                ? Collections.singleton(BarcodeFormat.QR_CODE) : decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        // Decoding begins during construction, and the activity's drawViewfinder is called at this
        // point too.
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        // Messages that arrive after a success or after quitting are dropped, so a late result
        // cannot reach the activity a second time.
        if (!decoding) {
            return;
        }
        if (message.what == DECODE_SUCCEEDED) {
            // Cleared before the hand-over so that no more frames are requested until
            // restartPreviewAndDecode runs.
            decoding = false;
            Object[] decoded = (Object[]) message.obj;
            activity.handleDecode((Result) decoded[0], (Bitmap) decoded[1]);
        } else if (message.what == DECODE_FAILED) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestFrame();
                }
            }, FRAME_INTERVAL_MS);
        }
    }

    public void restartPreviewAndDecode() {
        if (!decoding) {
            decoding = true;
            requestFrame();
            activity.drawViewfinder();
        }
    }

    private void requestFrame() {
        if (!decoding) {
            return;
        }
        // A closed camera yields a null frame; decode treats that as a miss, so the loop retries
        // after the interval instead of stopping.
        final Bitmap frame = CameraManager.get().requestPreviewFrame();
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                decode(frame);
            }
        });
    }

    private void decode(Bitmap frame) {
        Result result = null;
        if (frame != null) {
            int width = frame.getWidth();
            int height = frame.getHeight();
            // Copies the frame into an ARGB int array for RGBLuminanceSource; a 640×480 frame
            // needs 307,200 ints.
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            } catch (ReaderException e) {
                result = null;
            } finally {
                // Runs after every attempt, hit or miss, so no reader state carries over into the
                // next frame.
                reader.reset();
            }
        }
        // Sent to this handler itself: the first frame is decoded before the activity holds it.
        Message message = result != null
                ? Message.obtain(this, DECODE_SUCCEEDED, new Object[]{result, frame})
                : Message.obtain(this, DECODE_FAILED);
        // Posts to this handler's main looper, so handleMessage, and with it the activity
        // callback, runs on the main thread.
        message.sendToTarget();
    }

    public void quitSynchronously() {
        decoding = false;
        // quit drops the worker's queued decode tasks; join then waits up to 500 ms for a decode
        // already running to finish.
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        // Removes queued results and pending retry runnables, so nothing fires after quitting.
        removeCallbacksAndMessages(null);
    }
}
