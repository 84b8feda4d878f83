package com.teltatra.sdk.allin.base.allinbase.views.webview.bridge;

import android.net.Uri;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

/**
 * jsbridge://reload: reloads the page, e.g. from the timeout page's retry button. The bridge keeps
 * no state, so one shared instance serves every web view, and owners may also build their own.
 */
public class ReloadBridge extends BaseBridge {
    private static final String TAG = "ReloadBridge";

    private static class Holder {
        private static final ReloadBridge INSTANCE = new ReloadBridge();
    }

    public static ReloadBridge getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public String getBridgeName() {
        return "reload";
    }

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        if (allinWebView == null) {
            Flog.d(TAG, "allinWebView is null");
            return;
        }
        Flog.d(TAG, "reload");
        allinWebView.reload();
    }
}
