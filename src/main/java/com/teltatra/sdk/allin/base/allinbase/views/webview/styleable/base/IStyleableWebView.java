/*
 * Contract for a styled web view container: it exposes its root view, the web view and its config,
 * layout params for an orientation, the container observer proxy, and a close request.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.base;

import android.view.View;
import android.widget.FrameLayout;

import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.ContainerObserverProxy;

public interface IStyleableWebView {
    View getStyledRootView();

    FrameLayout.LayoutParams getWebViewLayoutParams(int orientation);

    AllinWebView getAllinWebView();

    void close();

    ContainerObserverProxy getContainerObserverProxy();

    WebViewConfig getWebViewConfig();
}
