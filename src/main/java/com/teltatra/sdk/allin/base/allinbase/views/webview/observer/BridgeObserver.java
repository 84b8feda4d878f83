package com.teltatra.sdk.allin.base.allinbase.views.webview.observer;

import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

import org.json.JSONObject;

/**
 * Hears the calls a page makes to native code. Both methods do nothing by default.
 */
public class BridgeObserver {

    /**
     * Every navigation with a scheme and an authority, e.g. ("jsbridge", "getBaseInfo") or
     * ("https", "example.com").
     */
    public void onJsBridgeCalled(String scheme, String funName) {
    }

    /**
     * A jstogame://funName?callback=cb&k=v call. params holds every query parameter except callback;
     * the game answers through allinWebView.evaluateJavascript(callbackName, ...).
     */
    public void onJsToGameCalled(AllinWebView allinWebView, String funName, String callbackName, JSONObject params) {
    }
}
