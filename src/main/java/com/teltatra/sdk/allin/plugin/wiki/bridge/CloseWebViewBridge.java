package com.teltatra.sdk.allin.plugin.wiki.bridge;

import android.net.Uri;

import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.BaseBridge;

/**
 * @Desc 关闭 webView
 **/
public class CloseWebViewBridge extends BaseBridge {

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        // Styled web views are built on the Application context, so any context closes.
        if (allinWebView == null || allinWebView.getContext() == null) {
            return;
        }
        allinWebView.closeContainer();
    }

    @Override
    public String getBridgeName() {
        return "closeWebView";
    }
}
