package com.teltatra.sdk.allin.base.allinbase.views.webview.observer;

import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

/**
 * Events of an AllinWebView. Every method does nothing by default, so a subclass overrides only
 * the events it needs.
 */
public class WebViewObserver {

    public void onRefreshTitle(String title) {
    }

    public void onLoadCompleted(AllinWebView allinWebView) {
    }

    /**
     * The value is a View visibility asked for by the page.
     */
    public void onCloseBtnVisibilityChanged(int visibility) {
    }

    public void onCloseContainer() {
    }

    /**
     * Returning true keeps the web view from loading the url.
     */
    public boolean onInterceptUrlLoading(AllinWebView allinWebView, String url) {
        return false;
    }

    public void onReload() {
    }

    public void onTimeout(int errorCode, String errorMsg) {
    }

    /**
     * The value is an ActivityInfo screen orientation asked for by the page.
     */
    public void setScreenOrientation(int orientation) {
    }
}
