/*
 * Fans WebViewClient callbacks out to a tree of child proxies, letting several handlers observe
 * and steer one WebView's page loading. Dispatch walks mWebViewClientList from the newest child to
 * the oldest, and each child proxy repeats that over its own children. Notifications reach every
 * child. Decisions such as URL overriding, request interception and key handling stop at the first
 * child answering true or non-null. SSL, auth, key, redirect, resubmission, client-certificate and
 * Safe Browsing events go through handle* claim hooks. Some forwards are gated on the running SDK
 * level, so on older devices children never see them.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.proxys;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses join a parent through add and override what they need. An override that skips super
 * stops the event before it reaches that subclass's own children.
 */
public class WebViewClientProxy extends WebViewClient {

    /**
     * Children in insertion order, read from the end on each dispatch. Because add is the only
     * insert path, the list never holds null or two equal entries.
     */
    private List<WebViewClientProxy> mWebViewClientList = new ArrayList<>();

    /**
     * Null and already-present proxies (by equals) are ignored, so each registered child is asked
     * at most once per event at this level.
     */
    public void add(WebViewClientProxy webViewClientProxy) {
        if (webViewClientProxy == null) {
            return;
        }

        if (!mWebViewClientList.contains(webViewClientProxy)) {
            mWebViewClientList.add(webViewClientProxy);
        }
    }

    /**
     * Removing a proxy that was never added changes nothing.
     */
    public void remove(WebViewClientProxy webViewClientProxy) {
        mWebViewClientList.remove(webViewClientProxy);
    }

    /**
     * With no children, decision callbacks return the WebViewClient default and notifications do
     * nothing.
     */
    public void clear() {
        mWebViewClientList.clear();
    }

    /**
     * Claim pattern: the newest child returning true stops the load from proceeding in the
     * WebView, and older children are not asked.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);

            // Below Android N the request overload is never forwarded, so this stays false and
            // every child is passed over.
            boolean isOverrideUrlLoading = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                isOverrideUrlLoading = webViewClientProxy.shouldOverrideUrlLoading(view, request);
            }

            if (isOverrideUrlLoading) {
                return true;
            }
        }

        // Only a proxy without children falls back to the String overload; for one with children
        // that fallback would ask every child a second time.
        return mWebViewClientList.isEmpty() && super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                webViewClientProxy.onPageStarted(view, url, favicon);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                webViewClientProxy.onPageFinished(view, url);
            }
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                webViewClientProxy.onLoadResource(view, url);
            }
        }
    }

    /**
     * The first child to return a non-null response has it served for the request. Older children
     * are then not consulted.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            WebResourceResponse webResourceResponse = webViewClientProxy
                    .shouldInterceptRequest(view, request);
            if (webResourceResponse != null) {
                return webResourceResponse;
            }
        }
        // Reached only when every child returned null, or when there are no children.
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * The deprecated error overload is forwarded to every child on all SDK levels.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                webViewClientProxy.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }

    /**
     * On devices below Android M the loop still runs, but no child is told of the error.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
            WebResourceError error) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    webViewClientProxy.onReceivedError(view, request, error);
                }
            }
        }
    }

    /**
     * Same M gate as onReceivedError: older devices report HTTP errors to no child.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse errorResponse) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    webViewClientProxy.onReceivedHttpError(view, request, errorResponse);
                }
            }
        }
    }

    /**
     * Children are asked through handleReceivedSslError. If none claims, the WebViewClient default
     * cancels the load, so a child that claims must itself proceed or cancel on handler.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                if (webViewClientProxy.handleReceivedSslError(view, handler, error)) {
                    return;
                }
            }
        }
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * Routed through handleReceivedHttpAuthRequest. Unclaimed requests fall to the WebViewClient
     * default, which cancels the authentication.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
            String realm) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                if (webViewClientProxy.handleReceivedHttpAuthRequest(view, handler, host, realm)) {
                    return;
                }
            }
        }
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    /**
     * First child returning true takes the key event away from the WebView; otherwise the
     * WebViewClient default decides.
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy.shouldOverrideKeyEvent(view, event)) {
                return true;
            }
        }
        return super.shouldOverrideKeyEvent(view, event);
    }

    /**
     * Routed through handleUnhandledKeyEvent, so a child's onUnhandledKeyEvent override is not
     * what the parent calls.
     */
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                if (webViewClientProxy.handleUnhandledKeyEvent(view, event)) {
                    return;
                }
            }
        }
        super.onUnhandledKeyEvent(view, event);
    }

    /**
     * Every child hears the scale change; oldScale and newScale are passed through unchanged.
     */
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                webViewClientProxy.onScaleChanged(view, oldScale, newScale);
            }
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account,
            String args) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                webViewClientProxy.onReceivedLoginRequest(view, realm, account, args);
            }
        }
    }

    /**
     * The child's String overload is called here. With children A then B, B returning true means A
     * is never asked.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                if (webViewClientProxy.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
            }
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Forwarded only on Android M and above.
     */
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    webViewClientProxy.onPageCommitVisible(view, url);
                }
            }
        }
    }

    /**
     * First non-null response from the String overload wins, newest child first.
     */
    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                WebResourceResponse webResourceResponse = webViewClientProxy
                        .shouldInterceptRequest(view, url);
                if (webResourceResponse != null) {
                    return webResourceResponse;
                }
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Routed through handleTooManyRedirects. The claiming child is left to send cancelMsg or
     * continueMsg; otherwise the WebViewClient default handles them.
     */
    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                if (webViewClientProxy.handleTooManyRedirects(view, cancelMsg, continueMsg)) {
                    return;
                }
            }
        }
        super.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    /**
     * Routed through handleFormResubmission. A claiming child ends the walk, and one of dontResend
     * or resend is then up to it; otherwise the WebViewClient default handles them.
     */
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                if (webViewClientProxy.handleFormResubmission(view, dontResend, resend)) {
                    return;
                }
            }
        }
        super.onFormResubmission(view, dontResend, resend);
    }

    /**
     * Every child is told of the history update, including reloads flagged by isReload.
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                webViewClientProxy.doUpdateVisitedHistory(view, url, isReload);
            }
        }
    }

    /**
     * Routed through handleReceivedClientCertRequest. Unclaimed requests reach the WebViewClient
     * default, which cancels them.
     */
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                if (webViewClientProxy.handleReceivedClientCertRequest(view, request)) {
                    return;
                }
            }
        }
        super.onReceivedClientCertRequest(view, request);
    }

    /**
     * Below Android O, flag stays false for every child, so the result is always the WebViewClient
     * default.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                boolean flag = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    flag = webViewClientProxy.onRenderProcessGone(view, detail);
                }
                // True means a child has taken responsibility for the lost renderer, so the walk
                // ends there.
                if (flag) {
                    return flag;
                }
            }
        }
        return super.onRenderProcessGone(view, detail);
    }

    /**
     * Children are asked only on Android O_MR1 and above. On older devices, and when no child
     * claims, the WebViewClient default answers callback.
     */
    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request,
            int threatType, SafeBrowsingResponse callback) {
        int size = mWebViewClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    if (webViewClientProxy.handleSafeBrowsingHit(view, request, threatType,
                            callback)) {
                        return;
                    }
                }
            }
        }
        super.onSafeBrowsingHit(view, request, threatType, callback);
    }

    /** One child's answer to a claim hook. */
    private interface Claim {
        boolean by(WebViewClientProxy child);
    }

    /** Asks the children, the last added first, until one claims the event. */
    private boolean childClaims(Claim claim) {
        // An empty list returns false, which lets a leaf proxy report "not claimed" to its parent.
        for (int i = mWebViewClientList.size() - 1; i >= 0; i--) {
            WebViewClientProxy webViewClientProxy = mWebViewClientList.get(i);
            if (webViewClientProxy != null && claim.by(webViewClientProxy)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Claim hooks. Each defaults to asking this proxy's children and returns false when none
     * claims, so an unclaimed event falls through to the WebViewClient default. Override one and
     * return true to stop the dispatch.
     */
    public boolean handleReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
            String host,
            String realm) {
        // Recursive: a child that keeps this default asks its own children, so a claim anywhere in
        // the subtree ends the parent's walk with true.
        return childClaims(child ->
                child.handleReceivedHttpAuthRequest(view, handler, host, realm));
    }

    public boolean handleReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // A true result means some proxy has taken charge of handler; the parent then skips the
        // default.
        return childClaims(child -> child.handleReceivedSslError(view, handler, error));
    }

    public boolean handleUnhandledKeyEvent(WebView view, KeyEvent event) {
        return childClaims(child -> child.handleUnhandledKeyEvent(view, event));
    }

    public boolean handleFormResubmission(WebView view, Message dontResend, Message resend) {
        return childClaims(child -> child.handleFormResubmission(view, dontResend, resend));
    }

    public boolean handleReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        return childClaims(child -> child.handleReceivedClientCertRequest(view, request));
    }

    public boolean handleSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType,
            SafeBrowsingResponse callback) {
        // Reached only through onSafeBrowsingHit, whose SDK gate means this hook never runs below
        // O_MR1.
        return childClaims(child ->
                child.handleSafeBrowsingHit(view, request, threatType, callback));
    }

    public boolean handleTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        return childClaims(child -> child.handleTooManyRedirects(view, cancelMsg, continueMsg));
    }

}
