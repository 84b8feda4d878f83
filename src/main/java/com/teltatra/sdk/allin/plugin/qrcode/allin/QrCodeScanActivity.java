/*
 * Runs one camera scan on behalf of QrCodeManager.scanQrCode. onCreate checks that a listener is
 * waiting, that a camera exists and that permission is granted, then builds a full-screen preview
 * with a hint and starts a decode thread. surfaceCreated opens the back camera and starts the
 * preview. Preview frames arrive on the main thread, where the camera was opened, and are posted
 * to the decode thread one at a time; a hit comes back through runOnUiThread to succeed.
 * mAnswered, used only on the main thread, lets succeed, fail, back and onDestroy send at most one
 * answer.
 */
package com.teltatra.sdk.allin.plugin.qrcode.allin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;
import com.teltatra.sdk.allin.zxing.PlanarYUVLuminanceSource;
import com.teltatra.sdk.allin.zxing.Result;

import java.util.List;

/**
 * Camera scanner: the back camera's preview fills the screen and each preview frame is searched
 * for a QR code (one frame at a time, off the main thread). The first code found, back (cancel),
 * or a camera failure ends it and is handed to QrCodeManager. A device without a camera ends it at
 * once with ERROR_NO_CAMERA. Must be declared in the manifest; needs the CAMERA permission.
 */
@SuppressWarnings("deprecation")
public class QrCodeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QrCodeScanActivity";

    private Camera mCamera;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    /**
     * This is volatile because it is set on the main thread when a frame is posted and cleared on
     * the decode thread when that frame is done. While it is true, new frames are dropped, so at
     * most one frame is decoded at a time.
     */
    private volatile boolean mDecoding;
    /**
     * Every path that reports to QrCodeManager checks and sets this first, so only the first of
     * them answers.
     */
    private boolean mAnswered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!QrCodeManager.getInstance().isScanning()) {
            // No listener is waiting, so there is nothing to answer; marking the scan as answered
            // keeps onDestroy from sending a cancel.
            mAnswered = true;
            finish();
            return;
        }
        // Both the camera feature flag and the camera count are checked; if either one shows no
        // camera, the scan ends with ERROR_NO_CAMERA.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) || Camera.getNumberOfCameras() == 0) {
            fail(QrCodeManager.ERROR_NO_CAMERA, "this device has no camera");
            return;
        }
        // A missing permission is reported as a camera failure. The activity never requests it, so
        // it has to be granted before scanQrCode is called.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fail(QrCodeManager.ERROR_CAMERA_FAILED, "camera permission not granted");
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView preview = new SurfaceView(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView hint = new TextView(this);
        hint.setText(LanguageUtil.getString(this, "allin_teltatra_qrcode_scan_hint"));
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // 48 dp converted to pixels: at density 2.0 the hint sits 96 px above the bottom edge.
        hintParams.bottomMargin = (int) (48 * getResources().getDisplayMetrics().density);
        root.addView(hint, hintParams);
        setContentView(root);
        // The camera is opened only once the surface exists, in surfaceCreated.
        preview.getHolder().addCallback(this);

        mDecodeThread = new HandlerThread("allin-qrcode-decode");
        mDecodeThread.start();
        // Decoding runs on this looper, off the main thread; onDestroy quits it and clears the
        // handler.
        mDecodeHandler = new Handler(mDecodeThread.getLooper());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = Camera.open(backCameraId());
            mCamera.setDisplayOrientation(displayOrientation());
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                // Continuous-picture focus is set only when the camera supports it; otherwise the
                // camera keeps its own focus mode.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Flog.e(TAG, "open camera failed", e);
            // Any failure while opening or configuring the camera ends the scan with
            // ERROR_CAMERA_FAILED.
            fail(QrCodeManager.ERROR_CAMERA_FAILED, "open camera failed: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface can go away without the activity finishing, so the camera is released here
        // too; a later surfaceCreated opens it again.
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The frame is dropped while a decode is in flight, once an answer has been sent, or after
        // onDestroy has cleared the decode handler.
        if (mDecoding || mAnswered || data == null || mDecodeHandler == null) {
            return;
        }
        final Camera.Size size;
        try {
            // The preview size is read here on the main thread, before posting. If getParameters
            // throws, the frame is skipped.
            size = camera.getParameters().getPreviewSize();
        } catch (Exception e) {
            return;
        }
        // This is set before posting, so frames that arrive while this one decodes are dropped
        // rather than queued.
        mDecoding = true;
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The preview is NV21: its first width*height bytes are the luminance.
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                            0, 0, size.width, size.height, false);
                    final Result result = QrCodeManager.decode(source);
                    // The hit goes back to the main thread. The mAnswered check in succeed drops
                    // any second hit that was decoded before the first one got there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            succeed(result.getText());
                        }
                    });
                } catch (Exception e) {
                    // nothing in this frame
                } finally {
                    // This is cleared whether or not a code was found, so the next frame can be
                    // taken.
                    mDecoding = false;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!mAnswered) {
            mAnswered = true;
            // The cancel is delivered before super finishes the activity, so onDestroy later sees
            // mAnswered set and sends nothing more.
            QrCodeManager.getInstance().deliverCancel();
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When finishing, the camera is released here rather than waiting for onDestroy, which can
        // come later.
        if (isFinishing()) {
            releaseCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
        if (mDecodeThread != null) {
            // quitSafely lets messages that are already due run before the looper stops.
            mDecodeThread.quitSafely();
            mDecodeThread = null;
            mDecodeHandler = null;
        }
        // During a configuration change the listener stays pending, so the recreated activity
        // passes its isScanning check and carries on. Any other destroy without an answer counts
        // as a cancel.
        if (!mAnswered && !isChangingConfigurations()) {
            mAnswered = true;
            QrCodeManager.getInstance().deliverCancel();
        }
    }

    private void succeed(String text) {
        if (mAnswered) {
            return;
        }
        mAnswered = true;
        QrCodeManager.getInstance().deliverResult(text);
        // Finishing makes isFinishing true in onPause, which then releases the camera.
        finish();
    }

    private void fail(int code, String msg) {
        if (mAnswered) {
            return;
        }
        mAnswered = true;
        Flog.e(TAG, msg);
        QrCodeManager.getInstance().deliverError(code, msg);
        finish();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            try {
                // The preview callback is cleared first, so no frame arrives during stop and
                // release. mCamera is set to null even when release throws, so a second call does
                // nothing.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception e) {
                Flog.w(TAG, "release camera: " + e.getMessage());
            }
            mCamera = null;
        }
    }

    private static int backCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // With no back-facing camera, camera 0 is used whichever way it faces.
        return 0;
    }

    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(backCameraId(), info);
        int degrees;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        // The sensor orientation minus the display rotation, with 360 added to stay non-negative.
        // A sensor at 90 with ROTATION_270 gives (90-270+360)%360 = 180; with ROTATION_0 it gives
        // 90.
        return (info.orientation - degrees + 360) % 360;
    }
}
