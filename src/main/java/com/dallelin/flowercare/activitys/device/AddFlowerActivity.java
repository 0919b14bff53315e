/*
 * Scans a QR code with the camera to add a plant. The preview runs on a SurfaceView, decoding runs
 * through CaptureActivityHandler, and each decoded result comes back to handleDecode. The camera
 * opens only when onResume has run and the surface exists; hasSurface records the surface, so
 * whichever of onResume or surfaceCreated comes second calls initCamera. A code with the intro
 * prefix and an integer tail opens FinishAddFlowerActivity with that plantId. Any other result
 * shows a toast and posts a delayed message to ActivityHandler, which restarts preview and
 * decoding after five seconds.
 */
package com.dallelin.flowercare.activitys.device;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.dallelin.hhcc_common.base.utils.AppLog;
import com.zxing.camera.CameraManager;
import com.zxing.decoding.CaptureActivityHandler;
import com.zxing.decoding.InactivityTimer;
import com.zxing.view.ViewfinderView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * 扫码添加植物
 */
public class AddFlowerActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Non-null only while a decode session runs: it is created in initCamera and cleared in
     * onPause, and ActivityHandler checks it to tell whether the camera is still open.
     */
    private CaptureActivityHandler captureHandler;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to open the camera at
     * once when the surface already exists, since no new surfaceCreated will arrive then.
     */
    private boolean hasSurface;
    /**
     * Reset to null on each onResume and passed unchanged to CaptureActivityHandler together with
     * characterSet.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer beepPlayer;
    /**
     * Recomputed on each resume: true only when the ringer mode is normal.
     */
    private boolean playBeep;
    private boolean shouldVibrate;
    private static final long VIBRATE_MS = 200L;
    private ViewfinderView viewfinderView;
    private Button addHandButton;
    private TextView tipsView;
    /**
     * Message code and delay for ActivityHandler to restart scanning after a result that did not
     * lead to another screen; 5 * 1000 ms is five seconds.
     */
    private static final int MSG_RESTART_PREVIEW = 0;
    private static final int RESTART_PREVIEW_DELAY_MS = 5 * 1000;
    /**
     * Created in initData; it holds the activity only through a WeakReference, so a pending
     * delayed restart does not keep a finished activity alive.
     */
    private ActivityHandler handler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_flower);
    }

    @Override
    protected void initTitle() {

    }

    @Override
    protected void initView() {
        addHandButton = (Button) findViewById(R.id.addflower_bt_hand_add);
        // 初始化 CameraManager
        RelativeLayout containerLayout = (RelativeLayout) findViewById(R.id.capture_containter);
        RelativeLayout cropLayout = (RelativeLayout) findViewById(R.id.capture_crop_layout);
        // CameraManager is used through static init/get, so it must be initialised with the
        // container and crop layouts here before initCamera or onPause call CameraManager.get().
        CameraManager.init(MyApplication.getAppContext(), containerLayout, cropLayout);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

        hasSurface = false;
        // Created once per activity and shut down in onDestroy; handleDecode reports each result
        // to it.
        inactivityTimer = new InactivityTimer(this);
        tipsView = (TextView)findViewById(R.id.add_flower_tips);
    }

    @Override
    protected void initListener() {
        addHandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Manual search; an OK result for request 2006 also finishes this screen, see
                // onActivityResult.
                startForResult(SearchPlantActivity.class, 2006);
            }
        });
    }

    @Override
    public void initData() {
        handler = new ActivityHandler(AddFlowerActivity.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            // No surface yet: register for surface callbacks so surfaceCreated opens the camera.
            // SURFACE_TYPE_PUSH_BUFFERS is the type camera previews needed on old Android
            // versions; newer ones ignore it.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // A silent or vibrate ringer mode turns off only the beep; vibration stays on in every
        // mode.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        shouldVibrate = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop the decode handler before closing the camera driver. Nulling captureHandler also
        // makes any pending restart message in ActivityHandler return early.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    public void onDestroy() {
        if (inactivityTimer != null) {
            inactivityTimer.shutdown();
        }
        super.onDestroy();
    }

    /**
     * @param result The contents of the barcode.
     * @param barcode A greyscale bitmap of the camera data which was decoded.
     */
    public void handleDecode(Result result, Bitmap barcode) {
        // Each result resets the inactivity timer and gives beep and vibration feedback before the
        // content is checked.
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        String content = result.getText();
        AppLog.d("[扫码添加植物]扫描结果=" + content);
        // An empty text and a non-plant code both fall through to the delayed restart at the end.
        // Only a valid plant code returns without rescheduling, because scanning then leaves this
        // screen.
        if (TextUtils.isEmpty(content))
            Toast.makeText(this, "扫描失败，请重试", Toast.LENGTH_SHORT).show();
        else if (content.startsWith("http://plantdb.plants.example/intro/")) {
            // Removes the intro prefix. What remains must be a plain integer, e.g. prefix + "123"
            // gives plantId 123. Anything else is taken as a non-plant code.
            String plantIdText = content.replaceAll("http://plantdb.plants.example/intro/", "");
            Bundle bundle = new Bundle();
            try {
                // parseInt throws for an empty tail or any non-digit character, such as prefix +
                // "12a", which lands in the catch below.
                bundle.putSerializable("plantId", Integer.parseInt(plantIdText));
            } catch (NumberFormatException e) {
                Toast.makeText(this, "非植物二维码", Toast.LENGTH_SHORT).show();
                // Same delayed restart as the other failure paths; the return keeps the Intent
                // below from being built.
                handler.sendEmptyMessageDelayed(MSG_RESTART_PREVIEW, RESTART_PREVIEW_DELAY_MS);
                return;
            }
            Intent addScanIntent = new Intent(context, FinishAddFlowerActivity.class);
            addScanIntent.putExtras(bundle);
            // Request 2008: an OK result from FinishAddFlowerActivity closes this screen too. No
            // restart is scheduled here; the camera reopens through onResume when the user comes
            // back.
            startActivityForResult(addScanIntent, 2008);
            return;
        } else {
            Toast.makeText(this, "非植物二维码", Toast.LENGTH_SHORT).show();
        }
        handler.sendEmptyMessageDelayed(MSG_RESTART_PREVIEW, RESTART_PREVIEW_DELAY_MS);
    }

    /**
     * Opens the camera on the given surface and creates a decode handler only if none exists. On
     * an IOException it only logs and returns. On a RuntimeException, which the log text ties to a
     * denied permission or a faulty camera, it also shows a message in tipsView. In both cases
     * captureHandler stays null, so no decoding or restart happens.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            AppLog.d("无法打开相机驱动, 可能相机使用权限被用户禁止, 或相机设备存在故障");
            tipsView.setText("相机无法打开!\n可能是安全软件禁止了相机使用权限, 或相机存在故障");
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated callback from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the camera itself is closed in onPause.
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Returns the decode handler, not ActivityHandler; it is null while the camera is closed.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * The beep needs both the ringer check and an existing player; vibration lasts VIBRATE_MS, 200
     * ms.
     */
    private void playBeepAndVibrate() {
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        if (shouldVibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_MS);
        }
    }

    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Rewinds so that the next start plays from the beginning.
            mp.seekTo(0);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from request 2006 (manual search) or 2008 (finish screen) ends this
        // screen; cancellations and other codes leave it open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2006:
                case 2008:
                    context.setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    private static class ActivityHandler extends Handler {
        WeakReference<AddFlowerActivity> activityRef;

        public ActivityHandler(AddFlowerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddFlowerActivity activity = activityRef.get();
            // 页面已回收或相机已关闭时不再重启预览
            if (activity == null || activity.captureHandler == null) {
                return;
            }
            switch (msg.what) {
                case MSG_RESTART_PREVIEW:
                    activity.captureHandler.restartPreviewAndDecode();
                    break;
            }
        }
    }
}
