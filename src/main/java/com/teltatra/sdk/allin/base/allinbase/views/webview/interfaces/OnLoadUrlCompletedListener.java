package com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces;

import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

/**
 * Told when the page has loaded completely (progress 100).
 */
public interface OnLoadUrlCompletedListener {
    void completed(AllinWebView allinWebView);
}
