/*
 * Fans one WebView download start out to a list of proxies of this same type, so several handlers
 * can share one DownloadListener slot. Registration ignores null, and dispatch walks the list from
 * the last added entry to the first, so the newest handler runs first.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.proxys;

import android.webkit.DownloadListener;

import java.util.ArrayList;
import java.util.List;

public class WebViewDownloadListenerProxy implements DownloadListener {
    private final List<WebViewDownloadListenerProxy> mListenerProxyList = new ArrayList<>();

    public void add(WebViewDownloadListenerProxy webViewDownloadListener) {
        if (webViewDownloadListener == null) {
            return;
        }
        // contains compares with equals, so adding an equal proxy again does not make it run twice
        // per download.
        if (!mListenerProxyList.contains(webViewDownloadListener)) {
            mListenerProxyList.add(webViewDownloadListener);
        }
    }

    public void remove(WebViewDownloadListenerProxy webViewDownloadListener) {
        mListenerProxyList.remove(webViewDownloadListener);
    }

    public void clear() {
        mListenerProxyList.clear();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        for (int index = mListenerProxyList.size() - 1; index >= 0; --index) {
            WebViewDownloadListenerProxy webViewDownloadListener = mListenerProxyList.get(index);
            if (webViewDownloadListener != null) {
                webViewDownloadListener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        }
    }
}
