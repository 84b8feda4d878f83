package com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces;

/**
 * Told when a web page container finishes, while its web view is still alive.
 */
public interface AllinWebActivityFinishListener {
    void finish();
}
