package com.teltatra.sdk.allin.plugin.quickjump.internal;

import org.json.JSONObject;

/**
 * Hands an in-app jump to the host, which navigates inside the game.
 */
public interface OnInnerJumpListener {
    void onInnerJump(JSONObject params);
}
