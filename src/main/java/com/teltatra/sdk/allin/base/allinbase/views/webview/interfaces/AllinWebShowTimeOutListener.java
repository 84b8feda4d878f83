package com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces;

/**
 * Told when the AllinWebView shows its timeout page.
 */
public interface AllinWebShowTimeOutListener {
    void showTimeOutWebView(int errorCode, String desc);
}
