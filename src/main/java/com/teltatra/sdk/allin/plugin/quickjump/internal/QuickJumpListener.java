package com.teltatra.sdk.allin.plugin.quickjump.internal;

import org.json.JSONObject;

/**
 * Result of a quick-jump call: code 1 on success, an error code otherwise.
 */
public interface QuickJumpListener {
    void result(int code, String error_msg, JSONObject data);
}
