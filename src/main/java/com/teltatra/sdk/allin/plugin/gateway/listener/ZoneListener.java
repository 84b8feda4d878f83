package com.teltatra.sdk.allin.plugin.gateway.listener;

import org.json.JSONObject;

/**
 * Result of the zone list query: {"zoneList":[…]}, or the error code and message.
 */
public interface ZoneListener extends GatewayResultListener {
    void onSuccess(JSONObject result);

    void onFail(int errCode, String errMsg);
}
