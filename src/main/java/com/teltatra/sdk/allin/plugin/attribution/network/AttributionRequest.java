package com.teltatra.sdk.allin.plugin.attribution.network;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.POST;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.ParamMap;

import java.util.Map;

import org.json.JSONObject;

/**
 * Ad activation: tells the backend this device runs the app, so it can attribute the install to
 * an ad. The device ids travel in KwaiHttp's common headers.
 */
public interface AttributionRequest {

    /**
     * The host is AllinHostConstant.getHost() (and the api_host_ipv6 host). Form fields app_id,
     * test_id, user_agent and the caller's params; the answer is {"result":1,"error_msg":""}.
     */
    @POST(path = "/game/attribution/active")
    KwaiHttp.KwaiHttpDescriber<JSONObject> active(@HostParam String host,
                                                  @Param("app_id") String appId,
                                                  @Param("test_id") String testId,
                                                  @Param("user_agent") String userAgent,
                                                  @ParamMap Map<String, Object> params);
}
