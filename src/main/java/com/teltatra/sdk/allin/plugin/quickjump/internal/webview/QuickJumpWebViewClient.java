/*
 * Routes link navigations in the quick-jump web page. http, https, about and javascript URLs, and
 * URLs without a scheme, stay in the WebView; any other scheme is handed to an app through
 * ACTION_VIEW.
 */
package com.teltatra.sdk.allin.plugin.quickjump.internal.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebViewClientProxy;

/**
 * Web client of the quick-jump page: web links load in the page, other schemes (market://, deep
 * links, tel:) go to the app that handles them.
 */
public class QuickJumpWebViewClient extends WebViewClientProxy {
    private static final String TAG = "QuickJumpWebViewClient";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads funnel into openOutside; a null request or URL lets the WebView load
        // normally.
        return request != null && openOutside(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return url != null && openOutside(view, Uri.parse(url));
    }

    private boolean openOutside(WebView view, Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "about".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets startActivity work even when the view's context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            Flog.e(TAG, "no app for " + uri + ": " + e.getMessage());
        }
        // This returns true even when no app opened the link, so the WebView never tries to load
        // that scheme itself.
        return true;
    }
}
