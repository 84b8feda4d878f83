package com.teltatra.sdk.allin.platform.listener;

import java.util.Map;

/**
 * Receives the extra order fields a channel adds to the SDK's order request (null when it has
 * none).
 */
public interface OnChannelOrderExtraDataCallback {

    void onResult(Map<String, String> extraData);
}
