/*
 * Bridge handler that takes the message query parameter and hands it, with the web view's context,
 * to ToastManager.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.bridge;

import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ToastManager;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

/**
 * jsbridge://showToast?message=text: shows the text as an SDK toast.
 */
public class ShowToastBridge extends BaseBridge {
    private static final String TAG = "ShowToastBridge";

    @Override
    public String getBridgeName() {
        return "showToast";
    }

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        String message = uri.getQueryParameter("message");
        // TextUtils.isEmpty is true for both null (parameter missing) and "", so a missing message
        // and message= stop here. The web view is checked because the toast's context comes from
        // it.
        if (allinWebView == null || TextUtils.isEmpty(message)) {
            Flog.d(TAG, "nothing to show");
            return;
        }
        ToastManager.showToast(allinWebView.getContext(), message);
    }
}
