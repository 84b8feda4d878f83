/*
 * Handles the openBrowser bridge call. It reads the url query parameter and keeps it only for an
 * http or https scheme. It builds a SimpleTitleBarWebView on the application context with its
 * close button shown and loads the URL in it. Then AllinWebViewManager.openWebView puts it in a
 * container on the main thread.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.bridge;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.simple.SimpleTitleBarWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.simple.TitleBarConfig;

/**
 * jsbridge://openBrowser?url=...: opens an http(s) link in a new SDK web page with a title bar
 * (back and close), inside the app. openOutsideBrowser is the one that leaves for the system
 * browser.
 */
public class OpenBrowserBridge extends BaseBridge {
    private static final String TAG = "OpenBrowserBridge";

    @Override
    public String getBridgeName() {
        return "openBrowser";
    }

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url) || allinWebView == null) {
            Flog.d(TAG, "url is empty");
            return;
        }
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        // A link with no scheme is dropped too, since getScheme then gives null.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            Flog.d(TAG, "not an http(s) link: " + url);
            return;
        }
        // When this is null, an ACTIVITY container starts from the application, while a frame-view
        // container is not shown.
        Activity activity = ActivityLifeCycleManager.ins().getLastActivity();
        WebViewConfig config = new WebViewConfig().setUrl(url);
        SimpleTitleBarWebView webView = new SimpleTitleBarWebView(allinWebView.getContext().getApplicationContext(),
                config, new TitleBarConfig().setTitleCloseBtnVisible(true));
        webView.getAllinWebView().loadUrl(url);
        AllinWebViewManager.getInstance().openWebView(activity, webView);
    }
}
