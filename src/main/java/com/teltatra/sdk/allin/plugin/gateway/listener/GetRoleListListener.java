package com.teltatra.sdk.allin.plugin.gateway.listener;

import org.json.JSONObject;

/**
 * Result of the role list query, success or not: {"result", "error_msg", "data":[…roles]}.
 */
public interface GetRoleListListener {
    void onResult(JSONObject result);
}
