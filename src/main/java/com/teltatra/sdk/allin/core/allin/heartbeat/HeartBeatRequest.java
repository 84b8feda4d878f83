package com.teltatra.sdk.allin.core.allin.heartbeat;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;

import org.json.JSONObject;

/**
 * The heartbeat: the backend answers the status of the user (game_id/game_token cookies) and of
 * the device.
 */
public interface HeartBeatRequest {

    /**
     * The host is AllinHostConstant.getHostGame(). Answer {"result":1, "interval":seconds to the
     * next beat, "token_expired":bool, "user_status":{"message","is_logout","remind_type"}}; the
     * last two only when there is something to tell.
     */
    @GET(path = "/heartbeat")
    KwaiHttp.KwaiHttpDescriber<JSONObject> heartBeat(@HostParam String hostGame,
                                                     @Param("app_id") String appId);
}
