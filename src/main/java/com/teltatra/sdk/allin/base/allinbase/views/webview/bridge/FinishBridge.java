package com.teltatra.sdk.allin.base.allinbase.views.webview.bridge;

import android.net.Uri;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

/**
 * jsbridge://finish: the page is done; the container that hosts the web view closes, whatever the
 * web view's context is.
 */
public class FinishBridge extends BaseBridge {
    private static final String TAG = "FinishBridge";

    @Override
    public String getBridgeName() {
        return "finish";
    }

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        if (allinWebView == null) {
            Flog.d(TAG, "allinWebView is null");
            return;
        }
        allinWebView.closeContainer();
    }
}
