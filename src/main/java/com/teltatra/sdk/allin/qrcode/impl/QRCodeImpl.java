/*
 * Implements three QR operations behind the wrapper: generating an image from text, decoding a
 * Base64 image, and scanning with the camera. Each reads loosely typed parameters, then either
 * substitutes defaults or replies with an error code, and answers through
 * BaseWrapperManager.wrapperCallback under the qrcode module and the operation's name. Encoding
 * and Base64 decoding run on ThreadUtil's executor, so those replies arrive off the calling
 * thread. Scanning uses the last tracked activity and asks for camera permission first when
 * needed. decodeCallback shapes every decode and scan reply around a qrcodeContent field.
 */
package com.teltatra.sdk.allin.qrcode.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.plugin.permission.AllinPermission;
import com.teltatra.sdk.allin.plugin.permission.PermissionUnit;
import com.teltatra.sdk.allin.plugin.permission.RequestParams;
import com.teltatra.sdk.allin.plugin.permission.callback.OnRequestPermissionCallback;
import com.teltatra.sdk.allin.plugin.permission.internal.entity.SinglePermissionResult;
import com.teltatra.sdk.allin.plugin.qrcode.allin.OnDecodeQrCodeListener;
import com.teltatra.sdk.allin.plugin.qrcode.allin.QrCodeManager;
import com.teltatra.sdk.allin.qrcode.QRCodeTemplate;
import com.teltatra.sdk.allin.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeImpl extends QRCodeTemplate {

    private static final String TAG = "QRCodeImpl";

    private QRCodeImpl() {
    }
    
    /**
     * Returns the instance from Holder, which the JVM creates on first access without explicit
     * locking.
     */
    public static QRCodeImpl getInstance() {
        return Holder.INS;
    }

    @Override
    public void attachBaseContext(Context base, String gameConfig) {
    }

    @Override
    public String getPluginName() {
        return "qrcode-impl";
    }

    @Override
    public String getPluginVersion() {
        return "3.6.0";
    }

    public void generateQRCode(Map<String, Object> paramMap) {
        String qrcodeContent = "";
        // A non-String value throws ClassCastException here and leaves the content empty, so it
        // ends in the same empty-parameter error as a missing key.
        try {
            qrcodeContent = (String) paramMap.get("qrcodeContent");
        } catch (Exception e) {
            Flog.e(TAG, "parse qrcodeContent error: " + e.getMessage());
        }
        if (TextUtils.isEmpty(qrcodeContent)) {
            BaseWrapperManager.getInstance().wrapperCallback(
                    QRCodeConstants.WRAPPER_NAME, "generateQRCode",
                    QRCodeConstants.ErrorCode.CODE_EMPTY_PARAM, "qrcodeContent cannot be empty", null);
            return;
        }
        int sizeInPixels = 0;
        // String.valueOf lets an Integer or a numeric String parse. A missing key becomes "null"
        // and a Double such as 300.0 becomes "300.0"; both fail to parse and, like zero or
        // negative sizes, fall back to 256.
        try {
            sizeInPixels = Integer.parseInt(String.valueOf(paramMap.get("qrcodeSizeInPixels")));
        } catch (Exception e) {
            Flog.e(TAG, "parse qrcodeSizeInPixels error: " + e.getMessage());
        }
        if (sizeInPixels <= 0) {
            sizeInPixels = QRCodeConstants.DEFAULT_QRCODE_SIZE;
        }
        String levelStr = "";
        try {
            levelStr = (String) paramMap.get("correctionLevel");
        } catch (Exception e) {
            Flog.e(TAG, "parse correctionLevel error: " + e.getMessage());
        }
        // A missing, non-matching or differently cased level string selects H.
        ErrorCorrectionLevel correctionLevel = QRCodeErrorCorrectionLevel.getLevelByValue(levelStr);
        final String finalContent = qrcodeContent;
        final int finalSizeInPixels = sizeInPixels;
        // Encoding and PNG compression run on a background thread, and the reply is sent from that
        // thread.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                String base64String = null;
                int code;
                String msg;
                // Every branch of this try/catch assigns both code and msg, so the reply below
                // always has a definite status.
                try {
                    // 生成qrcode
                    Bitmap bitmap = QrCodeManager.getInstance().encodeQrcode(finalContent,
                            finalSizeInPixels, finalSizeInPixels, correctionLevel);
                    if (bitmap == null) {
                        code = QRCodeConstants.ErrorCode.CODE_ENCODE_FAILED_EMPTY_BITMAP;
                        msg = "bitmap is null, failed to encode qrcode";
                    } else {
                        base64String = BitmapUtil.bitmapToBase64(bitmap);
                        if (TextUtils.isEmpty(base64String)) {
                            code = QRCodeConstants.ErrorCode.CODE_ENCODE_FAILED_BITMAP_TO_BASE64;
                            msg = "bitmap to base64 failed";
                        } else {
                            code = 1;
                            msg = "";
                        }
                    }
                } catch (Exception e) {
                    code = QRCodeConstants.ErrorCode.CODE_ENCODE_FAILED;
                    msg = "generateQRCode error: " + e.getMessage();
                    Flog.e(TAG, msg);
                }
                // On any failure base64String is null, and org.json removes a key that is put with
                // a null value, so the result object is empty and only code and msg describe the
                // failure.
                JSONObject resultJson = new JSONObject();
                try {
                    resultJson.put("base64QRCode", base64String);
                } catch (JSONException e) {
                }
                BaseWrapperManager.getInstance().wrapperCallback(
                        QRCodeConstants.WRAPPER_NAME, "generateQRCode",
                        code, msg, resultJson);
            }
        });
    }

    /**
     * Missing, non-String or empty input replies at once with CODE_EMPTY_PARAM. Otherwise the
     * Base64 text is turned into a bitmap and decoded on a background thread.
     */
    public void decodeQRCode(Map<String, Object> paramMap) {
        String base64QRCode = "";
        try {
            base64QRCode = (String) paramMap.get("base64QRCode");
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(base64QRCode)) {
            decodeCallback("decodeQRCode",
                    QRCodeConstants.ErrorCode.CODE_EMPTY_PARAM, "base64QRCode cannot be empty", "");
            return;
        }
        final String finalBase64QRCode = base64QRCode;
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Flog.d(TAG, "start decode qrcode");
                // Malformed Base64 or non-image bytes yield null here, ending the call with
                // CODE_DECODE_FAILED_BASE64_TO_BITMAP before the decoder is ever invoked.
                final Bitmap bitmap = BitmapUtil.base64ToBitmap(finalBase64QRCode);
                if (bitmap == null) {
                    decodeCallback("decodeQRCode",
                            QRCodeConstants.ErrorCode.CODE_DECODE_FAILED_BASE64_TO_BITMAP,
                            "transfer base64 to bitmap failed", "");
                    return;
                }
                Context context = AllinBaseManager.getInstance().getContext();
                // The decoder's own error code is not used as the reply code; it becomes
                // CODE_DECODE_FAILED, with the sub code embedded in msg.
                QrCodeManager.getInstance().decodeQrcode(context, bitmap, new OnDecodeQrCodeListener() {
                    String METHOD_NAME = "decodeQRCode";

                    @Override
                    public void onResult(String result) {
                        decodeCallback(METHOD_NAME, 1, "", result);
                    }

                    @Override
                    public void onCancel() {
                        decodeCallback(METHOD_NAME, QRCodeConstants.ErrorCode.CODE_SCAN_CANCEL,
                                "user cancel", "");
                    }

                    @Override
                    public void onError(int code, String msg) {
                        decodeCallback(METHOD_NAME, QRCodeConstants.ErrorCode.CODE_DECODE_FAILED,
                                "subCode: " + code + ", errorMsg: " + msg, "");
                    }
                });
            }
        });
    }

    public void scanQRCode(Map<String, Object> paramMap) {
        // The listener is built first so that the activity check and a permission denial both
        // report through the same onError path as real decode errors.
        OnDecodeQrCodeListener decodeQrCodeListener = new OnDecodeQrCodeListener() {
            String METHOD_NAME = "scanQRCode";

            @Override
            public void onResult(String result) {
                decodeCallback(METHOD_NAME, 1, "", result);
            }

            @Override
            public void onCancel() {
                decodeCallback(METHOD_NAME, QRCodeConstants.ErrorCode.CODE_SCAN_CANCEL,
                        "user cancel", "");
            }

            @Override
            public void onError(int code, String msg) {
                decodeCallback(METHOD_NAME, QRCodeConstants.ErrorCode.CODE_DECODE_FAILED,
                        "subCode: " + code + ", errorMsg: " + msg, "");
            }
        };

        // Scanning needs the last activity tracked by the lifecycle manager; a missing or
        // finishing one ends the call before any permission check.
        Activity activity = ActivityLifeCycleManager.ins().getLastActivity();
        if (!NoneUtil.isValidActivity(activity)) {
            // Because onError wraps its argument, the reply code here is CODE_DECODE_FAILED and
            // msg reads "subCode: 110007, errorMsg: activity is null or is finishing". A
            // permission denial follows the same pattern with sub code 110006.
            decodeQrCodeListener.onError(QRCodeConstants.ErrorCode.CODE_SCAN_INVALID_ACTIVITY,
                    "activity is null or is finishing");
            return;
        }
        // If camera permission is already granted, the scanner opens at once. Otherwise the
        // request dialog text comes from localized resources, and the scan starts only from the
        // permission callback.
        if (AllinPermission.isGranted(activity, "android.permission.CAMERA")) {
            QrCodeManager.getInstance().scanQrCode(activity, decodeQrCodeListener);
        } else {
            String descString = LanguageUtil.getString(activity,
                    "allin_teltatra_qrcode_camera_permission_request_desc");
            String settingString = LanguageUtil.getString(activity,
                    "allin_teltatra_qrcode_camera_permission_request_to_setting");
            PermissionUnit unit = new PermissionUnit("android.permission.CAMERA", descString, settingString);
            RequestParams params = new RequestParams(activity)
                    .permission(unit)
                    .setRequestPermissionCallback(new OnRequestPermissionCallback() {
                        @Override
                        public void onSinglePermission(SinglePermissionResult result) {
                            if (result.isGranted) {
                                // The callback reuses the activity that passed the validity check
                                // above.
                                QrCodeManager.getInstance().scanQrCode(activity, decodeQrCodeListener);
                            } else {
                                decodeQrCodeListener.onError(QRCodeConstants.ErrorCode.CODE_SCAN_MISS_CAMERA_PERMISSION,
                                        "camera permission is request but no granted");
                            }
                        }
                    });
            AllinPermission.requestPermission(params);
        }
    }

    /**
     * Every decode and scan reply passes through here. Failure paths pass an empty string, so
     * qrcodeContent stays present in the result, while success passes the decoded text.
     */
    private static void decodeCallback(String methodName, int code, String msg, String qrcodeContent) {
        Flog.d(TAG, "decodeCallback: " + methodName + ", code: " + code + ", msg: " + msg + ", qrcodeContent: " + qrcodeContent);
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("qrcodeContent", qrcodeContent);
        } catch (JSONException e) {
        }
        BaseWrapperManager.getInstance().wrapperCallback(
                QRCodeConstants.WRAPPER_NAME, methodName, code, msg, resultJson);
    }

    private static class Holder {
        private static final QRCodeImpl INS = new QRCodeImpl();
    }
}
