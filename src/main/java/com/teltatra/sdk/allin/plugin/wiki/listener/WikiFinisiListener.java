/*
 * Callback that hands a JSON result to its listener when an activity finishes.
 */
package com.teltatra.sdk.allin.plugin.wiki.listener;

import org.json.JSONObject;

public interface WikiFinisiListener {
    int CODE_SUCCESS = 1;

    void onActivityFinish(JSONObject jsonObject);
}
