package com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces;

/**
 * Told when the page asks to close the container that hosts the web view.
 */
public interface AllinWebViewCloseContainerListener {
    void close();
}
