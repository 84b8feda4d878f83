package com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces;

import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

/**
 * Told when the AllinWebView of a web page container has been created and added, before its bridges, cookies and URL are applied.
 */
public interface AddAllinWebViewListener {
    void success(AllinWebView allinWebView);
}
