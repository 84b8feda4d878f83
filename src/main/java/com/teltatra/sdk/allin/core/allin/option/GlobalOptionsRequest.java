package com.teltatra.sdk.allin.core.allin.option;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;

import org.json.JSONObject;

/**
 * The global options of an app: switches and settings the backend hands every SDK at start.
 */
public interface GlobalOptionsRequest {

    /**
     * The host is AllinHostConstant.getHostGame(). The answer is {"result":1, option keys at the
     * top level, "upload_log":{"upload_log":{"need_upload","force_upload"}}}.
     */
    @GET(path = "/options")
    KwaiHttp.KwaiHttpDescriber<JSONObject> requestGlobalOptions(@HostParam String hostGame,
                                                                @Param("app_id") String appId);
}
