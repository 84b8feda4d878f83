/*
 * Draws, reads and camera-scans QR codes through the bundled ZXing. encodeQrcode and decodeQrcode
 * run synchronously on the caller's thread. decode is shared with QrCodeScanActivity, which runs
 * it on preview frames. scanQrCode stores one pending listener in mScanListener and then starts
 * the scanner activity, which reports back through deliverResult, deliverCancel or deliverError.
 * Each of those takes and clears the listener under the instance lock, so a scan answers its
 * listener at most once, and a newer scan cancels the older scan's listener first.
 */
package com.teltatra.sdk.allin.plugin.qrcode.allin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.zxing.BarcodeFormat;
import com.teltatra.sdk.allin.zxing.BinaryBitmap;
import com.teltatra.sdk.allin.zxing.ChecksumException;
import com.teltatra.sdk.allin.zxing.DecodeHintType;
import com.teltatra.sdk.allin.zxing.EncodeHintType;
import com.teltatra.sdk.allin.zxing.FormatException;
import com.teltatra.sdk.allin.zxing.LuminanceSource;
import com.teltatra.sdk.allin.zxing.NotFoundException;
import com.teltatra.sdk.allin.zxing.RGBLuminanceSource;
import com.teltatra.sdk.allin.zxing.Result;
import com.teltatra.sdk.allin.zxing.WriterException;
import com.teltatra.sdk.allin.zxing.common.BitMatrix;
import com.teltatra.sdk.allin.zxing.common.GlobalHistogramBinarizer;
import com.teltatra.sdk.allin.zxing.common.HybridBinarizer;
import com.teltatra.sdk.allin.zxing.qrcode.QRCodeReader;
import com.teltatra.sdk.allin.zxing.qrcode.QRCodeWriter;
import com.teltatra.sdk.allin.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR codes with the bundled ZXing: drawing one into a bitmap, reading one from a bitmap, and
 * scanning one with the camera (QrCodeScanActivity).
 */
public class QrCodeManager {

    private static final String TAG = "QrCodeManager";

    /** No QR code was found in the image. */
    public static final int ERROR_NOT_FOUND = 120001;
    /** A QR code was found but its error correction could not repair it. */
    public static final int ERROR_CHECKSUM = 120002;
    /** A QR code was found but its content is malformed. */
    public static final int ERROR_FORMAT = 120003;
    /** The image is missing or unreadable. */
    public static final int ERROR_BAD_IMAGE = 120004;
    /** The device has no camera. */
    public static final int ERROR_NO_CAMERA = 120005;
    /** The camera could not be opened (in use, no permission, hardware error). */
    public static final int ERROR_CAMERA_FAILED = 120006;
    /** The scanner could not be started. */
    public static final int ERROR_SCAN_START = 120007;

    /**
     * Width, in modules, of the white quiet zone the writer leaves around the code; it is passed
     * as the MARGIN hint.
     */
    private static final int QUIET_ZONE_MODULES = 1;

    private static final QrCodeManager sInstance = new QrCodeManager();

    /**
     * Listener of the scan in progress, or null when none is waiting; it is guarded by this
     * instance's lock and cleared by takeScanListener.
     */
    private OnDecodeQrCodeListener mScanListener;

    public static QrCodeManager getInstance() {
        return sInstance;
    }

    private QrCodeManager() {
    }

    /**
     * The content as a black-on-white QR code of width x height pixels (UTF-8, a one-module quiet
     * zone).
     */
    public Bitmap encodeQrcode(String content, int width, int height, ErrorCorrectionLevel level) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // A null level falls back to H, the highest error correction, which survives the most
        // damage at the cost of a denser code.
        hints.put(EncodeHintType.ERROR_CORRECTION, level == null ? ErrorCorrectionLevel.H : level);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, QUIET_ZONE_MODULES);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        // The matrix's own size is used rather than the requested width and height, so the pixel
        // array and the bitmap always match what the writer produced.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // The fill is row-major: module (x=3, y=2) in a 100-wide matrix lands at index
                // 2*100+3 = 203. Set modules become opaque black and all others opaque white.
                pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Reads the QR code in the bitmap, on the calling thread.
     */
    public void decodeQrcode(Context context, Bitmap bitmap, OnDecodeQrCodeListener listener) {
        // A null or zero-sized bitmap is reported to the listener as ERROR_BAD_IMAGE rather than
        // thrown.
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            listener.onError(ERROR_BAD_IMAGE, "bitmap is empty");
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Copies packed ARGB ints row by row with stride w, the layout RGBLuminanceSource is built
        // from.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            Result result = decode(new RGBLuminanceSource(w, h, pixels));
            listener.onResult(result.getText());
        } catch (NotFoundException e) {
            listener.onError(ERROR_NOT_FOUND, "no qrcode found in the image");
        } catch (ChecksumException e) {
            listener.onError(ERROR_CHECKSUM, "qrcode is damaged");
        } catch (FormatException e) {
            listener.onError(ERROR_FORMAT, "qrcode content is malformed");
        } catch (Exception e) {
            // Anything else thrown while decoding is also reported as ERROR_BAD_IMAGE, carrying
            // the exception's message.
            listener.onError(ERROR_BAD_IMAGE, "decode failed: " + e.getMessage());
        }
    }

    /**
     * Tries the local and then the global binarizer, then the inverted image (light on dark).
     */
    static Result decode(LuminanceSource source) throws NotFoundException, ChecksumException, FormatException {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        QRCodeReader reader = new QRCodeReader();
        // Four attempts in order: the original image with HybridBinarizer, then with
        // GlobalHistogramBinarizer, then the same two on the inverted image. The first success
        // returns at once.
        LuminanceSource[] sources = {source, source.invert()};
        // Checksum and format failures are remembered, keeping the last one of each kind, so a
        // code that was located but could not be read is reported ahead of a plain miss.
        ChecksumException checksum = null;
        FormatException format = null;
        for (LuminanceSource candidate : sources) {
            for (int i = 0; i < 2; i++) {
                BinaryBitmap binary = new BinaryBitmap(i == 0 ? new HybridBinarizer(candidate) : new GlobalHistogramBinarizer(candidate));
                try {
                    return reader.decode(binary, hints);
                } catch (NotFoundException e) {
                    // try the next way
                } catch (ChecksumException e) {
                    checksum = e;
                } catch (FormatException e) {
                    format = e;
                } finally {
                    // The reset in finally clears the reader's state between attempts, whichever
                    // way each attempt ended.
                    reader.reset();
                }
            }
        }
        // The reported failure takes precedence in this order: checksum, then format, then not
        // found when no attempt located a code.
        if (checksum != null) {
            throw checksum;
        }
        if (format != null) {
            throw format;
        }
        throw NotFoundException.getNotFoundInstance();
    }

    /**
     * Opens the camera scanner over the activity; the listener hears once, on the main thread.
     */
    public void scanQrCode(final Activity activity, final OnDecodeQrCodeListener listener) {
        // The whole body runs on the main thread, so the listener swap and the activity start
        // happen in the order the calls reach that thread.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                OnDecodeQrCodeListener previous;
                synchronized (QrCodeManager.this) {
                    previous = mScanListener;
                    mScanListener = listener;
                }
                // A scan that is still pending gets cancelled so that its caller still hears
                // exactly once. The new listener is already stored, so this cancel does not touch
                // it.
                if (previous != null) {
                    previous.onCancel();
                }
                try {
                    // The activity checks isScanning in its onCreate, so the listener has to be
                    // stored before this start.
                    activity.startActivity(new Intent(activity, QrCodeScanActivity.class));
                } catch (Exception e) {
                    Flog.e(TAG, "cannot start the scanner", e);
                    // deliverError takes the listener stored just above, so a failed start answers
                    // this caller and leaves nothing pending.
                    deliverError(ERROR_SCAN_START, "cannot start the scanner: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Taking and clearing under the lock is what makes every delivery one-shot: a second deliver
     * call finds null and does nothing.
     */
    private synchronized OnDecodeQrCodeListener takeScanListener() {
        OnDecodeQrCodeListener listener = mScanListener;
        mScanListener = null;
        return listener;
    }

    /**
     * Read by QrCodeScanActivity.onCreate, which finishes at once when no caller is waiting.
     */
    synchronized boolean isScanning() {
        return mScanListener != null;
    }

    /**
     * The three deliver methods follow one pattern: take the listener, then post its callback to
     * the main thread. When no listener is pending they do nothing.
     */
    void deliverResult(final String text) {
        final OnDecodeQrCodeListener listener = takeScanListener();
        if (listener != null) {
            ThreadUtil.executeUI(() -> listener.onResult(text));
        }
    }

    void deliverCancel() {
        final OnDecodeQrCodeListener listener = takeScanListener();
        if (listener != null) {
            ThreadUtil.executeUI(listener::onCancel);
        }
    }

    void deliverError(final int code, final String msg) {
        final OnDecodeQrCodeListener listener = takeScanListener();
        if (listener != null) {
            ThreadUtil.executeUI(() -> listener.onError(code, msg));
        }
    }
}
