package com.teltatra.sdk.allin.plugin.wiki.bridge;

import android.app.Activity;
import android.net.Uri;

import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.BaseBridge;

/**
 * @Desc 关闭 webView
 **/
public class CloseWebViewBridge extends BaseBridge {

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        // Closes only when the web view is hosted by an Activity; otherwise the call is ignored.
        if (allinWebView == null || allinWebView.getContext() == null || !(allinWebView.getContext() instanceof Activity)) {
            return;
        }
        allinWebView.closeContainer();
    }

    @Override
    public String getBridgeName() {
        return "closeWebView";
    }
}
