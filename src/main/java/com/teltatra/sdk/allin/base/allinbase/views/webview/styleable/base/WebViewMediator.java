package com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.base;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.WebViewObserver;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.ContainerObserverProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebChromeClientProxy;

/**
 * Builds the AllinWebView of a styled web view from its WebViewConfig (tag, progress bar, timeout,
 * cookies, the manager's bridge observers) and the proxy its container reports to, seeded with the
 * config's container observer. It does not load the config's URL; the owner does.
 */
public class WebViewMediator {
    private final AllinWebView mAllinWebView;
    private final ContainerObserverProxy mContainerObserverProxy = new ContainerObserverProxy();

    public WebViewMediator(Context context, WebViewConfig webViewConfig) {
        WebViewConfig config = webViewConfig != null ? webViewConfig : WebViewConfig.EMPTY;
        mAllinWebView = new AllinWebView(context, config.getTag());
        if (!config.isProgressBarVisible()) {
            mAllinWebView.hideProgressBar();
        }
        mAllinWebView.setTimeoutEnable(config.isTimeoutEnable());
        mAllinWebView.setTimeoutMills(config.getTimeoutMillis());
        mAllinWebView.addCookie(config.getCookieMap());
        mAllinWebView.registerBridgeObserver(AllinWebViewManager.getInstance().getBridgeObserverSet());
        mContainerObserverProxy.add(config.getContainerObserver());
    }

    public AllinWebView getAllinWebView() {
        return mAllinWebView;
    }

    public ContainerObserverProxy getContainerObserverProxy() {
        return mContainerObserverProxy;
    }

    public void addWebViewObserver(WebViewObserver webViewObserver) {
        mAllinWebView.addWebViewObserver(webViewObserver);
    }

    public void addWebChromeClient(WebChromeClientProxy webChromeClientProxy) {
        mAllinWebView.addWebChromeClient(webChromeClientProxy);
    }
}
