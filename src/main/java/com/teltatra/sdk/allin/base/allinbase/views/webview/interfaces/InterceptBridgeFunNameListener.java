package com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces;

/**
 * Sees the function name (URL authority) of every navigation with a scheme, before it is handled.
 */
public interface InterceptBridgeFunNameListener {
    void funName(String funName);
}
