package com.teltatra.sdk.allin.plugin.gateway.listener;

import org.json.JSONObject;

/**
 * Result of a zone's server list query: {"zoneId", "serverList":[…]}. A failure carries what was
 * fetched before it, in the same shape, or null.
 */
public interface ServerListListener {
    void onSuccess(JSONObject result);

    void onFail(int errCode, String errMsg, JSONObject jsonObject);
}
