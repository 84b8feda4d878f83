package com.teltatra.sdk.allin.platform.request;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.POST;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.ParamMap;

import org.json.JSONObject;

import java.util.Map;

/**
 * The SDK's own account step: the passport server checks a channel sign-in and answers the SDK
 * user (game_id and game_token, which KwaiHttp then sends with every request).
 */
public interface IPlatformAccountRequest {

    /**
     * The host is AllinHostConstant.getHostPassport(). Form fields: app_id, channel and the
     * channel's sign-in data (for Xiaomi uid, session, nickName). Answer {"result":1,
     * "error_msg":"","data":{"game_id","game_token","uid","login_type"}}.
     */
    @POST(path = "/passport/channel/login")
    KwaiHttp.KwaiHttpDescriber<JSONObject> login(@HostParam String hostPassport,
                                                 @Param("app_id") String appId,
                                                 @Param("channel") String channel,
                                                 @ParamMap Map<String, String> channelData);

    /**
     * The signed-in user again (game_id/game_token ride in the common headers). Answer as login.
     */
    @GET(path = "/passport/user/info")
    KwaiHttp.KwaiHttpDescriber<JSONObject> requestUserInfo(@HostParam String hostPassport,
                                                           @Param("app_id") String appId,
                                                           @Param("game_id") String gameId);
}
