/*
 * Fans WebChromeClient callbacks out to a tree of child proxies, so several handlers can share one
 * WebView's chrome client. Each dispatch walks mWebChromeClientList from the last added child to
 * the first. Each child is itself a proxy and repeats that walk over its own children, so events
 * travel depth-first through the tree. Notification callbacks reach every child. Callbacks that
 * return a boolean or an object stop at the first child that answers true or non-null, and
 * otherwise fall back to the WebChromeClient default. Permission and storage-quota events go
 * through the handle* claim hooks rather than the children's on* methods.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.proxys;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses are attached to a parent with add and override only the callbacks they need. An
 * override that does not call super stops the event at that subclass, so its own children never
 * see it.
 */
public class WebChromeClientProxy extends WebChromeClient {

    /**
     * Children in insertion order; every loop reads from the end, so the newest child is asked
     * first. The list holds no null and no two equal entries, because add is the only method that
     * inserts.
     */
    private List<WebChromeClientProxy> mWebChromeClientList = new ArrayList<>();

    /**
     * A null argument, or one already present by equals, is ignored. Registering the same proxy
     * twice therefore still gives it one call per event.
     */
    public void add(WebChromeClientProxy webChromeClientProxy) {
        if (webChromeClientProxy == null) {
            return;
        }

        if (!mWebChromeClientList.contains(webChromeClientProxy)) {
            mWebChromeClientList.add(webChromeClientProxy);
        }
    }

    /**
     * Removes one matching child; removing a proxy that was never added leaves the list unchanged.
     */
    public void remove(WebChromeClientProxy webChromeClientProxy) {
        mWebChromeClientList.remove(webChromeClientProxy);
    }

    /**
     * After this, boolean and object callbacks return the WebChromeClient default straight away,
     * and the notifications do nothing.
     */
    public void clear() {
        mWebChromeClientList.clear();
    }

    /**
     * Notification pattern shared by the void callbacks: size is read once, every non-null child
     * is called from the newest down, and nothing stops the walk early. With children A then B
     * added, B is told before A.
     */
    @Override
    public void onReceivedTitle(WebView view, String title) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.onReceivedTitle(view, title);
            }
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.onProgressChanged(view, newProgress);
            }
        }
    }

    /**
     * Claim pattern shared by the boolean callbacks: the first child returning true owns the file
     * chooser, and older children are not asked. If no child claims, the WebChromeClient default
     * supplies the answer.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                if (webChromeClientProxy
                        .onShowFileChooser(webView, filePathCallback, fileChooserParams)) {
                    return true;
                }
            }
        }

        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.onReceivedIcon(view, icon);
            }
        }
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.onReceivedTouchIconUrl(view, url, precomposed);
            }
        }
    }

    /**
     * Every child receives the same callback object, so more than one child may act on the same
     * custom view.
     */
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.onShowCustomView(view, callback);
            }
        }

    }

    @Override
    public void onRequestFocus(WebView view) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.onRequestFocus(view);
            }
        }
    }

    /**
     * Returning true tells WebView the alert is handled, which leaves the claiming child to
     * confirm or cancel result. Unclaimed alerts get the WebChromeClient default.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                if (webChromeClientProxy.onJsAlert(view, url, message, result)) {
                    return true;
                }
            }
        }
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        int size = mWebChromeClientList.size();
        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                if (webChromeClientProxy.onJsConfirm(view, url, message, result)) {
                    return true;
                }
            }
        }
        return super.onJsConfirm(view, url, message, result);
    }

    /**
     * Same claim order as onJsAlert; defaultValue reaches each child that is asked unchanged.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
            JsPromptResult result) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                if (webChromeClientProxy.onJsPrompt(view, url, message, defaultValue, result)) {
                    return true;
                }
            }
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                if (webChromeClientProxy.onJsBeforeUnload(view, url, message, result)) {
                    return true;
                }
            }
        }
        return super.onJsBeforeUnload(view, url, message, result);
    }

    /**
     * Children are asked through handlePermissionRequest, not onPermissionRequest, so a child
     * takes part only by overriding that hook. If nothing in the tree below claims the request, it
     * reaches the WebChromeClient default.
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                if (webChromeClientProxy.handlePermissionRequest(request)) {
                    return;
                }
            }
        }
        super.onPermissionRequest(request);
    }

    /**
     * The cancellation is not a claim: every child's onPermissionRequestCanceled runs, including
     * children that never claimed the request.
     */
    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.onPermissionRequestCanceled(request);
            }
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation,
            CustomViewCallback callback) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.onShowCustomView(view, requestedOrientation, callback);
            }
        }
    }

    @Override
    public void onHideCustomView() {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.onHideCustomView();
            }
        }
    }

    /**
     * A child that returns true takes over resultMsg for the new window, and the remaining
     * children are skipped.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
            Message resultMsg) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                if (webChromeClientProxy.onCreateWindow(view, isDialog, isUserGesture, resultMsg)) {
                    return true;
                }
            }
        }
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onCloseWindow(WebView window) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.onCloseWindow(window);
            }
        }
    }

    /**
     * Routed through handleExceededDatabaseQuota. The first child that claims the event ends the
     * walk; otherwise the WebChromeClient default receives quotaUpdater.
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
            long estimatedDatabaseSize,
            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                if (webChromeClientProxy.handleExceededDatabaseQuota(url, databaseIdentifier, quota,
                        estimatedDatabaseSize, totalQuota, quotaUpdater)) {
                    return;
                }
            }
        }
        super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize,
                totalQuota, quotaUpdater);
    }

    /**
     * Same claim routing as onExceededDatabaseQuota, through handleReachedMaxAppCacheSize.
     */
    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
            WebStorage.QuotaUpdater quotaUpdater) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                if (webChromeClientProxy
                        .handleReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater)) {
                    return;
                }
            }
        }
        super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
    }

    /**
     * Every child gets the same callback, so any of them may answer the geolocation prompt for
     * origin.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.onGeolocationPermissionsHidePrompt();
            }
        }
    }

    @Override
    public boolean onJsTimeout() {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                if (webChromeClientProxy.onJsTimeout()) {
                    return true;
                }
            }
        }
        return super.onJsTimeout();
    }

    /**
     * The deprecated overload reaches every child and does not depend on the ConsoleMessage
     * overload below, which stops at the first child returning true.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.onConsoleMessage(message, lineNumber, sourceID);
            }
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                if (webChromeClientProxy.onConsoleMessage(consoleMessage)) {
                    return true;
                }
            }
        }
        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * Object-returning pattern: the first non-null result wins. With children A then B, B's bitmap
     * is used if it has one, then A's, then the WebChromeClient default.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                Bitmap bitmap = webChromeClientProxy.getDefaultVideoPoster();
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return super.getDefaultVideoPoster();
    }

    /**
     * Same first-non-null rule as getDefaultVideoPoster, applied to the loading view.
     */
    @Override
    public View getVideoLoadingProgressView() {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                View view = webChromeClientProxy.getVideoLoadingProgressView();
                if (view != null) {
                    return view;
                }
            }
        }
        return super.getVideoLoadingProgressView();
    }

    /**
     * Every child receives the same callback, so more than one child may answer it.
     */
    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        int size = mWebChromeClientList.size();

        for (int i = size - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null) {
                webChromeClientProxy.getVisitedHistory(callback);
            }
        }
    }

    /** One child's answer to a claim hook. */
    private interface Claim {
        boolean by(WebChromeClientProxy child);
    }

    /** Asks the children, the last added first, until one claims the event. */
    private boolean childClaims(Claim claim) {
        // An empty list gives false. That is how a leaf proxy's hook reports "not claimed" back up
        // to its parent.
        for (int i = mWebChromeClientList.size() - 1; i >= 0; i--) {
            WebChromeClientProxy webChromeClientProxy = mWebChromeClientList.get(i);
            if (webChromeClientProxy != null && claim.by(webChromeClientProxy)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Claim hooks. Each defaults to asking this proxy's children and returns false when none
     * claims, so an unclaimed event falls through to the platform default. Subclasses override
     * them and return true to stop the dispatch.
     */
    public boolean handlePermissionRequest(PermissionRequest request) {
        // Recursive: a child that leaves this hook alone asks its own children in turn. A claim
        // anywhere in the subtree therefore ends the parent's walk with true.
        return childClaims(child -> child.handlePermissionRequest(request));
    }

    public boolean handleExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
            long estimatedDatabaseSize,
            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Passes all six arguments through unchanged to each child asked.
        return childClaims(child -> child.handleExceededDatabaseQuota(url, databaseIdentifier,
                quota, estimatedDatabaseSize, totalQuota, quotaUpdater));
    }

    public boolean handleReachedMaxAppCacheSize(long requiredStorage, long quota,
            WebStorage.QuotaUpdater quotaUpdater) {
        return childClaims(child ->
                child.handleReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater));
    }

}
