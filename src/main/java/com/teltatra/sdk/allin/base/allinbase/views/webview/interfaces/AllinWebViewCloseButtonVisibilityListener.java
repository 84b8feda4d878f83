package com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces;

/**
 * Told when the page shows or hides the container's close button; the value is a View visibility.
 */
public interface AllinWebViewCloseButtonVisibilityListener {
    void visibility(int visibility);
}
