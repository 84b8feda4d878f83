package com.teltatra.sdk.allin.base.allinbase.views.webview.bridge;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A native function a page calls by navigating to jsbridge://&lt;bridge name&gt;?callback=&lt;js
 * function&gt;&amp;k=v. AllinWebView finds the bridge by the URL authority and passes it the URI;
 * a reply goes back by calling the page's callback function with a JSON argument.
 */
public abstract class BaseBridge {
    private static final String TAG = "BaseBridge";

    /**
     * Extra values the owner of the web view hands to this bridge (AllinWebView.addBridgeParameters).
     */
    protected final Map<String, Object> mCustomParameters = new HashMap<>();

    /**
     * The URL authority that reaches this bridge.
     */
    public abstract String getBridgeName();

    public abstract void executeIFrameJS(AllinWebView allinWebView, Uri uri);

    /**
     * Later values replace earlier ones under the same key.
     */
    public void addCustomParameters(Map<String, Object> parameters) {
        if (parameters != null) {
            mCustomParameters.putAll(parameters);
        }
    }

    /**
     * Calls callbackName(data) in the page. Nothing is sent when the page gave no callback.
     */
    protected void evaluateJavascript(AllinWebView allinWebView, String callbackName, JSONObject data,
                                      ValueCallback<String> valueCallback) {
        if (TextUtils.isEmpty(callbackName)) {
            Flog.d(TAG, getBridgeName() + ": no callback, nothing to send");
            return;
        }
        if (allinWebView == null) {
            Flog.e(TAG, getBridgeName() + ": web view is null");
            if (valueCallback != null) {
                valueCallback.onReceiveValue("failed, webview is null");
            }
            return;
        }
        allinWebView.evaluateJavascript(callbackName, data, valueCallback);
    }
}
