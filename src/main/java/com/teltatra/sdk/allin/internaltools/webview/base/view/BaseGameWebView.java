/*
 * Abstract base for game web views built on the styleable web view. Its toggleTitleBar hook is
 * what the toolbar bridge calls, and it does nothing unless a subclass overrides it.
 */
package com.teltatra.sdk.allin.internaltools.webview.base.view;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.base.BaseStyleableWebView;

public abstract class BaseGameWebView extends BaseStyleableWebView {

    public BaseGameWebView(Context context, WebViewConfig webViewConfig, Object extra) {
        super(context, webViewConfig, extra);
    }

    /**
     * toggle the titlebar
     */

    public void toggleTitleBar(boolean show) {

    }
}
