package com.teltatra.sdk.allin.plugin.sensitive;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Body;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.POST;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;

import org.json.JSONObject;

/**
 * Sensitive-word check: POST {hostGame}/sensitive/check?app_id=&game_id= with the game's request
 * as a JSON body, for example {"texts":["…","…"]} or {"text":"…"}.
 */
public interface SensitiveRequest {

    /**
     * Answers {"result":1,"error_msg":"","sensitiveResults":[{"text","isSensitive",
     * "filteredText","hitWords":[…]}]}, read as raw text.
     */
    @POST(path = "/sensitive/check")
    KwaiHttp.KwaiHttpDescriber<String> check(@HostParam String host,
                                             @Param("app_id") String appId,
                                             @Param("game_id") String sdkUserId,
                                             @Body JSONObject body);
}
