// Stand-in for Tencent of the QQ Open SDK (com.tencent.tauth, not on Maven Central), only the
// members the share plugin calls. Like the SDK it hands a share to the QQ app
// (com.tencent.mobileqq) as an Intent started for a result (request codes 10103 QQ, 10104 QZone)
// and reads QQ's answer in onActivityResultData; when QQ is not installed it reports its
// not-installed error to the listener instead.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

public class Tencent {

    public static final String QQ_PACKAGE = "com.tencent.mobileqq";

    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    /**
     * This stand-in's error code for "QQ is not installed".
     */
    public static final int ERROR_QQ_NOT_INSTALLED = -6;

    /**
     * Extras of QQ's answer: an error code (0 = shared), its message and detail, the response JSON.
     */
    public static final String KEY_ERROR_CODE = "key_error_code";
    public static final String KEY_ERROR_MSG = "key_error_msg";
    public static final String KEY_ERROR_DETAIL = "key_error_detail";
    public static final String KEY_RESPONSE = "key_response";

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    /**
     * Null when appId is empty.
     */
    public static Tencent createInstance(String appId, Context context) {
        if (TextUtils.isEmpty(appId) || context == null) {
            return null;
        }
        return new Tencent(appId);
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "mqqapi://share/to_fri", REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "mqqapi://share/to_qzone", REQUEST_QZONE_SHARE);
    }

    private void share(Activity activity, Bundle params, IUiListener listener, String target, int requestCode) {
        if (activity == null || !isQQInstalled(activity)) {
            if (listener != null) {
                listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", null));
            }
            return;
        }
        Uri uri = Uri.parse(target).buildUpon()
                .appendQueryParameter("src_type", "app")
                .appendQueryParameter("share_id", mAppId)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(QQ_PACKAGE);
        if (params != null) {
            intent.putExtras(params);
        }
        intent.putExtra("app_id", mAppId);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", e.getMessage()));
            }
        }
    }

    /**
     * Reads QQ's answer to a share: no answer or RESULT_CANCELED is a cancel, a non-zero error code
     * an error, else complete with the response JSON. False when the request code is not a
     * share's.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (listener == null) {
            return false;
        }
        if (data == null || resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        int errorCode = data.getIntExtra(KEY_ERROR_CODE, 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra(KEY_ERROR_MSG), data.getStringExtra(KEY_ERROR_DETAIL)));
            return true;
        }
        JSONObject response;
        try {
            String text = data.getStringExtra(KEY_RESPONSE);
            response = TextUtils.isEmpty(text) ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            response = new JSONObject();
        }
        listener.onComplete(response);
        return true;
    }
}
