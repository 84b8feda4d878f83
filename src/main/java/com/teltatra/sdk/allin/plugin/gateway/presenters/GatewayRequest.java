package com.teltatra.sdk.allin.plugin.gateway.presenters;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.POST;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.ParamMap;

import java.util.Map;

import org.json.JSONObject;

/**
 * The game gateway's queries. The zone and server lists are published on the CDN host and served
 * by the API host under the same paths; the role and account queries go to the game host with the
 * SDK login. The CDN and API queries carry app (app_id, channel, app_version, in that order).
 * Every answer is {"result":1,"error_msg":"","data":{…}}.
 */
public interface GatewayRequest {

    /**
     * The zones shown to players: data {"zoneList":[…]}.
     */
    @GET(path = "/game/gateway/zone-list")
    KwaiHttp.KwaiHttpDescriber<JSONObject> getZoneList(@HostParam String host,
                                                       @ParamMap Map<String, Object> app);

    /**
     * The servers of a zone shown to players: data {"zoneId", "serverList":[…], "page", "hasMore"}.
     * Without page_size the whole list comes at once.
     */
    @GET(path = "/game/gateway/server-list")
    KwaiHttp.KwaiHttpDescriber<JSONObject> getServerList(@HostParam String host,
                                                         @ParamMap Map<String, Object> app,
                                                         @Param("zone_id") long zoneId,
                                                         @Param("page") Integer page,
                                                         @Param("page_size") Integer pageSize);

    /**
     * The shown zones, each with its shown servers: data {"zoneList":[{…, "serverList":[…]}]}.
     */
    @GET(path = "/game/gateway/all-zone-list")
    KwaiHttp.KwaiHttpDescriber<JSONObject> getAllZoneList(@HostParam String host,
                                                          @ParamMap Map<String, Object> app);

    /**
     * Every server of a zone, hidden ones included: data {"zoneId", "serverList":[…]}.
     */
    @GET(path = "/game/gateway/all-server-list")
    KwaiHttp.KwaiHttpDescriber<JSONObject> getAllServerList(@HostParam String host,
                                                            @ParamMap Map<String, Object> app,
                                                            @Param("zone_id") long zoneId);

    /**
     * Every zone of the game, hidden ones included: data {"zoneList":[…]}.
     */
    @GET(path = "/game/gateway/entire-zone-list")
    KwaiHttp.KwaiHttpDescriber<JSONObject> getEntireZoneList(@HostParam String host,
                                                             @ParamMap Map<String, Object> app);

    /**
     * The server side's state for this app: data {"serverTime", "recommendServer", "newServer"}.
     */
    @GET(path = "/game/gateway/server-info")
    KwaiHttp.KwaiHttpDescriber<JSONObject> getServerInfo(@HostParam String host,
                                                         @ParamMap Map<String, Object> app);

    /**
     * The signed-in account's roles: data [roles]. query narrows them (for example zoneId,
     * serverId).
     */
    @POST(path = "/gateway/role-list")
    KwaiHttp.KwaiHttpDescriber<JSONObject> getRoleList(@HostParam String gameHost,
                                                       @ParamMap Map<String, Object> query,
                                                       @Param("app_id") String appId,
                                                       @Param("game_id") String gameId,
                                                       @Param("game_token") String gameToken);

    /**
     * The signed-in account: data {"gameId", "roleCount", "lastLoginServer"}.
     */
    @POST(path = "/gateway/account-info")
    KwaiHttp.KwaiHttpDescriber<JSONObject> getAccountInfo(@HostParam String gameHost,
                                                          @Param("app_id") String appId,
                                                          @Param("game_id") String gameId,
                                                          @Param("game_token") String gameToken);
}
