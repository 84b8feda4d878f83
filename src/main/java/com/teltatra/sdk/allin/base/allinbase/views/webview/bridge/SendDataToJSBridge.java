package com.teltatra.sdk.allin.base.allinbase.views.webview.bridge;

import android.net.Uri;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Answers the page's callback with a fixed set of values plus the custom parameters added to this
 * bridge, e.g. getDefaultHeaders and getBaseInfo.
 */
public class SendDataToJSBridge extends BaseBridge {
    private static final String TAG = "SendDataToJSBridge";

    private final String mBridgeName;
    private final Map<String, Object> mData = new HashMap<>();

    /**
     * The data is copied, so bridges built from one map do not see each other's custom parameters.
     */
    public SendDataToJSBridge(String bridgeName, Map<String, ?> data) {
        mBridgeName = bridgeName;
        if (data != null) {
            mData.putAll(data);
        }
    }

    @Override
    public String getBridgeName() {
        return mBridgeName;
    }

    /**
     * Custom parameters win over the fixed values. Nested maps and lists become JSON objects and
     * arrays.
     */
    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        Map<String, Object> all = new HashMap<>(mData);
        all.putAll(mCustomParameters);
        JSONObject data = new JSONObject(all);
        Flog.d(TAG, mBridgeName + " -> " + data);
        evaluateJavascript(allinWebView, uri.getQueryParameter("callback"), data, null);
    }
}
