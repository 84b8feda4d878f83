/*
 * Receives report calls from web pages through the bridge named reportAction and hands them to
 * Reporter under the baseWebView category. The URI's actionName query parameter names the event,
 * and actionParams, when present, holds a JSON object that is flattened into a string map.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.bridge;

import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * h5的打点，由客户端进行上报
 */
public class ReportActionBridge extends BaseBridge {
    private static final String TAG = "ReportActionBridge";

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        Flog.d(TAG, "uri=" + uri);
        try {
            String actionName = uri.getQueryParameter("actionName");
            // A missing or empty actionName skips reporting entirely.
            if (!TextUtils.isEmpty(actionName)) {
                Map<String, Object> params = new HashMap<>();
                String actionParams = uri.getQueryParameter("actionParams");
                if (actionParams != null) {
                    // Each value is read with optString, so numbers and booleans arrive as text
                    // and a nested object or array as its JSON text; a malformed actionParams
                    // throws, is logged below, and nothing is reported.
                    JSONObject jsonObject = new JSONObject(actionParams);
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonObject.optString(key);
                        params.put(key, value);
                    }
                }
                Reporter.report("baseWebView", "3.6.30", actionName, params);
            }
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
    }

    @Override
    public String getBridgeName() {
        return "reportAction";
    }
}
