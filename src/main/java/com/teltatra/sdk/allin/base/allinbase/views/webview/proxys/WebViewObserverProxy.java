/*
 * Composite WebViewObserver that forwards each callback to every registered observer, so several
 * observers can receive WebView events through a single observer slot. add skips null and entries
 * already present, while remove and clear edit the same list. Every callback walks the list from
 * the most recently added observer back to the first. onInterceptUrlLoading differs from the rest
 * by stopping at the first observer that returns true, so later-registered observers get the first
 * chance to claim a URL.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.proxys;

import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.WebViewObserver;

import java.util.ArrayList;
import java.util.List;

public class WebViewObserverProxy extends WebViewObserver {
    /**
     * Registration order matters: dispatch always runs in reverse of it.
     */
    private List<WebViewObserver> mWebViewObserverList = new ArrayList<>();

    public void add(WebViewObserver webViewObserver) {
        if (webViewObserver == null) {
            return;
        }
        // The duplicate check uses equals, so re-adding an observer does not make it fire twice.
        if (!mWebViewObserverList.contains(webViewObserver)) {
            mWebViewObserverList.add(webViewObserver);
        }
    }

    public void remove(WebViewObserver webViewObserver) {
        mWebViewObserverList.remove(webViewObserver);
    }

    public void clear() {
        mWebViewObserverList.clear();
    }

    @Override
    public void onRefreshTitle(String title) {
        // Each void callback uses the same reverse index loop; with an empty list the call does
        // nothing.
        for (int index = mWebViewObserverList.size() - 1; index >= 0; --index) {
            WebViewObserver webViewObserver = mWebViewObserverList.get(index);
            if (webViewObserver != null) {
                webViewObserver.onRefreshTitle(title);
            }
        }
    }

    @Override
    public void onLoadCompleted(AllinWebView allinWebView) {
        for (int index = mWebViewObserverList.size() - 1; index >= 0; --index) {
            WebViewObserver webViewObserver = mWebViewObserverList.get(index);
            if (webViewObserver != null) {
                webViewObserver.onLoadCompleted(allinWebView);
            }
        }
    }

    @Override
    public void onCloseBtnVisibilityChanged(int visibility) {
        for (int index = mWebViewObserverList.size() - 1; index >= 0; --index) {
            WebViewObserver webViewObserver = mWebViewObserverList.get(index);
            if (webViewObserver != null) {
                webViewObserver.onCloseBtnVisibilityChanged(visibility);
            }
        }
    }

    @Override
    public void onCloseContainer() {
        for (int index = mWebViewObserverList.size() - 1; index >= 0; --index) {
            WebViewObserver webViewObserver = mWebViewObserverList.get(index);
            if (webViewObserver != null) {
                webViewObserver.onCloseContainer();
            }
        }
    }

    @Override
    public boolean onInterceptUrlLoading(AllinWebView allinWebView, String url) {
        // Short-circuits: once an observer claims the URL, older observers are not asked. With an
        // empty list or no claiming observer the result is false.
        for (int index = mWebViewObserverList.size() - 1; index >=0 ; --index) {
            WebViewObserver webViewObserver = mWebViewObserverList.get(index);
            if (webViewObserver != null && webViewObserver.onInterceptUrlLoading(allinWebView, url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReload() {
        for (int index = mWebViewObserverList.size() - 1; index >=0 ; --index) {
            WebViewObserver webViewObserver = mWebViewObserverList.get(index);
            if (webViewObserver != null) {
                webViewObserver.onReload();
            }
        }
    }

    @Override
    public void onTimeout(int errorCode, String errorMsg) {
        for (int index = mWebViewObserverList.size() - 1; index >= 0; --index) {
            WebViewObserver webViewObserver = mWebViewObserverList.get(index);
            if (webViewObserver != null) {
                webViewObserver.onTimeout(errorCode, errorMsg);
            }
        }
    }

    @Override
    public void setScreenOrientation(int orientation) {
        // Forwarded like an event although named like a setter: every registered observer receives
        // the orientation.
        for (int index = mWebViewObserverList.size() - 1; index >= 0; --index) {
            WebViewObserver webViewObserver = mWebViewObserverList.get(index);
            if (webViewObserver != null) {
                webViewObserver.setScreenOrientation(orientation);
            }
        }
    }
}
