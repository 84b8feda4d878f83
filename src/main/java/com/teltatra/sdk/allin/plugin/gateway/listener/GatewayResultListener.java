package com.teltatra.sdk.allin.plugin.gateway.listener;

import org.json.JSONObject;

/**
 * Result of a gateway query: the answer's data, or the error code and message.
 */
public interface GatewayResultListener {
    void onSuccess(JSONObject result);

    void onFail(int errCode, String errMsg);
}
