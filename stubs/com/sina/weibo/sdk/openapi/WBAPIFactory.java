// Stand-in for WBAPIFactory of the Weibo SDK (com.sina.weibo.sdk, not on Maven Central). Its
// IWBAPI hands a share to the Weibo app (com.sina.weibo) as an Intent started for a result, and
// reads the app's answer (extra "_weibo_resp_errcode": 0 shared, 1 cancelled, 2 failed) in
// doResultIntent. When the app is not installed, or the app was not registered, the activity (a
// WbShareCallback) gets the SDK's error instead.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.util.UUID;

public class WBAPIFactory {

    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
    public static final int REQUEST_SHARE = 10001;

    public static final String EXTRA_RESP_ERRCODE = "_weibo_resp_errcode";
    public static final String EXTRA_RESP_ERRSTR = "_weibo_resp_errstr";
    public static final int ERR_OK = 0;
    public static final int ERR_CANCEL = 1;
    public static final int ERR_FAIL = 2;

    /**
     * This stand-in's error codes: the Weibo app is not installed; registerApp was not called.
     */
    public static final int ERROR_NOT_INSTALLED = -1;
    public static final int ERROR_NOT_REGISTERED = -2;

    private WBAPIFactory() {
    }

    public static IWBAPI createWBAPI(Context context) {
        return new WBAPIImpl(context);
    }

    private static final class WBAPIImpl implements IWBAPI {

        private final Context mContext;
        private AuthInfo mAuthInfo;

        WBAPIImpl(Context context) {
            mContext = context;
        }

        @Override
        public void registerApp(Context context, AuthInfo authInfo) {
            mAuthInfo = authInfo;
        }

        @Override
        public boolean isWBAppInstalled() {
            try {
                mContext.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
            // Called from any thread; the app is started from the main thread.
            new Handler(Looper.getMainLooper()).post(() -> share(activity, message));
        }

        private void share(Activity activity, WeiboMultiMessage message) {
            if (mAuthInfo == null || TextUtils.isEmpty(mAuthInfo.getAppKey())) {
                fail(activity, ERROR_NOT_REGISTERED, "app is not registered");
                return;
            }
            if (!isWBAppInstalled()) {
                fail(activity, ERROR_NOT_INSTALLED, "Weibo is not installed");
                return;
            }
            Intent intent = new Intent(ACTION_SHARE);
            intent.setPackage(WEIBO_PACKAGE);
            intent.putExtra("_weibo_appKey", mAuthInfo.getAppKey());
            intent.putExtra("_weibo_transaction", UUID.randomUUID().toString());
            if (message != null) {
                if (message.textObject != null) {
                    intent.putExtra("_weibo_message_text", message.textObject.text);
                }
                if (message.mediaObject != null) {
                    intent.putExtra("_weibo_message_media_identify", message.mediaObject.identify);
                    intent.putExtra("_weibo_message_media_title", message.mediaObject.title);
                    intent.putExtra("_weibo_message_media_description", message.mediaObject.description);
                    intent.putExtra("_weibo_message_media_url", message.mediaObject.actionUrl);
                    intent.putExtra("_weibo_message_media_thumb", message.mediaObject.thumbData);
                }
                if (message.imageObject != null) {
                    intent.putExtra("_weibo_message_image", message.imageObject.imageData);
                }
            }
            try {
                activity.startActivityForResult(intent, REQUEST_SHARE);
            } catch (ActivityNotFoundException e) {
                fail(activity, ERROR_NOT_INSTALLED, "Weibo is not installed");
            }
        }

        private void fail(Activity activity, int code, String message) {
            if (activity instanceof WbShareCallback) {
                ((WbShareCallback) activity).onError(new UiError(code, message, null));
            }
        }

        /**
         * No data is a cancel (the app gave no answer); an Intent without the result code is not
         * an answer and is ignored.
         */
        @Override
        public void doResultIntent(Intent data, WbShareCallback callback) {
            if (callback == null) {
                return;
            }
            if (data == null) {
                callback.onCancel();
                return;
            }
            if (!data.hasExtra(EXTRA_RESP_ERRCODE)) {
                return;
            }
            int code = data.getIntExtra(EXTRA_RESP_ERRCODE, ERR_FAIL);
            if (code == ERR_OK) {
                callback.onComplete();
            } else if (code == ERR_CANCEL) {
                callback.onCancel();
            } else {
                callback.onError(new UiError(code, data.getStringExtra(EXTRA_RESP_ERRSTR), null));
            }
        }
    }
}
