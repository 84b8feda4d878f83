package com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces;

/**
 * Told when the AllinWebView reloads its page.
 */
public interface AllinWebReloadListener {
    void webViewReloadListener();
}
