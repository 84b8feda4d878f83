package com.teltatra.sdk.allin.plugin.share.internal;

import com.teltatra.sdk.allin.core.utils.KwaiJSON;

import org.json.JSONObject;

/**
 * What the share plugin is initialised with: the device id (prefix of the trace id) and the
 * platforms' keys ("xhs_app_key", "qq_app_id", "weibo_app_key", "weibo_redirect_url"). The keys are
 * kept as JSON text so the config logs as plain JSON.
 */
public class ShareInitConfig {

    private String deviceId;

    private String combineParams;

    public ShareInitConfig(String deviceId, JSONObject combineParams) {
        this.deviceId = deviceId;
        this.combineParams = combineParams == null ? null : combineParams.toString();
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * A new JSONObject each call, null when none was given.
     */
    public JSONObject getCombineParams() {
        return combineParams == null ? null : KwaiJSON.parseObject(combineParams);
    }
}
