package com.teltatra.sdk.allin.internaltools.webview.base.listener;

/**
 * A share target was chosen in the game web view's share dialog.
 */
public interface WebViewShareItemClickListener {

    /**
     * @param shareKey the key of the target as the game listed it (e.g. "wechat")
     */
    void onClick(String shareKey);
}
