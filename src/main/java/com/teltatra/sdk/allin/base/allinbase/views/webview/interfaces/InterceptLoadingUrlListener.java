package com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces;

import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

/**
 * Decides a non-http navigation that no bridge or special scheme took: true keeps the web view from
 * loading it.
 */
public interface InterceptLoadingUrlListener {
    boolean load(AllinWebView allinWebView, String url);
}
