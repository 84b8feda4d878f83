package com.teltatra.sdk.allin.plugin.quickjump.internal;

import java.util.Map;

/**
 * Tells the host what the player did with the app-market prompt.
 */
public interface OnClickAppMarketListener {
    /**
     * @param action 1 confirm (the market was opened), 0 close or back, -1 cancel (feedback)
     */
    void onClick(int action, Map<String, Object> params);
}
