package com.teltatra.sdk.allin.plugin.gamenotice;

import org.json.JSONArray;

/**
 * Result of a notice query: the notices, or the error code and message.
 */
public interface GameNoticeListener {
    void onSuccess(JSONArray result);

    void onFail(int errorCode, String errorMessage);
}
