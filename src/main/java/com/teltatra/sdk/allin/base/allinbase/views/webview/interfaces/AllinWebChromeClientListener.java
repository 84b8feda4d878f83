package com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces;

/**
 * Page title and load progress of an AllinWebView.
 */
public interface AllinWebChromeClientListener {
    void onReceivedTitle(String title);

    void onProgressChanged(int progress);
}
