package com.teltatra.sdk.allin.base.allinbase.views.webview.holders;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

/**
 * Supplies the WebViews of AllinWebView. A WebView is slow to create the first time, so after a
 * web view is destroyed one spare is built ahead, on the Application context, and handed out next.
 * Every WebView sits on a MutableContextWrapper so it runs on the context of the view that takes
 * it.
 */
public class AllinWebViewCacheHolder {
    private static final String TAG = "AllinWebViewCacheHolder";
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static WebView sCachedWebView;
    private static Context sAppContext;

    /**
     * The spare WebView when there is one, else a new one. Call on the main thread.
     */
    public static synchronized WebView acquireWebViewInternal(Context context) {
        if (context != null && sAppContext == null) {
            sAppContext = context.getApplicationContext();
        }
        WebView webView = sCachedWebView;
        sCachedWebView = null;
        if (webView != null && webView.getContext() instanceof MutableContextWrapper) {
            ((MutableContextWrapper) webView.getContext()).setBaseContext(context);
            Flog.d(TAG, "use the cached WebView");
            return webView;
        }
        return new WebView(new MutableContextWrapper(context));
    }

    /**
     * Builds the spare WebView on the main thread once it is idle. Does nothing while a spare is
     * waiting, or before any WebView was made.
     */
    public static void prepareWebView() {
        sMainHandler.post(() -> {
            Looper.myQueue().addIdleHandler(() -> {
                createSpare();
                return false;
            });
        });
    }

    private static synchronized void createSpare() {
        if (sCachedWebView != null || sAppContext == null) {
            return;
        }
        try {
            sCachedWebView = new WebView(new MutableContextWrapper(sAppContext));
        } catch (Throwable t) {
            Flog.e(TAG, "prepareWebView failed", t);
        }
    }
}
