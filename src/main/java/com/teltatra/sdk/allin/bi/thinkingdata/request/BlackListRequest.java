package com.teltatra.sdk.allin.bi.thinkingdata.request;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;
import com.teltatra.sdk.allin.bi.thinkingdata.response.BlackListResponse;

/**
 * The event names the backend wants kept out of ThinkingData.
 */
public interface BlackListRequest {

    /**
     * The host is AllinHostConstant.getHost(). The answer is
     * {"result":1,"data":["event_name",…],"error_msg":""}.
     */
    @GET(path = "/game/tracking/blacklist")
    KwaiHttp.KwaiHttpDescriber<BlackListResponse> requestLogBlackList(@HostParam String host,
                                                                      @Param("app_id") String appId);
}
