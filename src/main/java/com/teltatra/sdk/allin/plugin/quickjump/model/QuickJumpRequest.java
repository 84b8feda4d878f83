package com.teltatra.sdk.allin.plugin.quickjump.model;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;
import com.teltatra.sdk.allin.plugin.quickjump.data.QuickJumpConfigBean;

/**
 * The quick-jump config of a role: GET {hostGame}/quickjump/config.
 */
public interface QuickJumpRequest {

    /**
     * Answers {"result":1,"error_msg":"","game_jump_conf":[…]} (QuickJumpConfigBean).
     */
    @GET(path = "/quickjump/config")
    KwaiHttp.KwaiHttpDescriber<QuickJumpConfigBean> getJumpConfig(@HostParam String host,
                                                                  @Param("app_id") String appId,
                                                                  @Param("channel") String channel,
                                                                  @Param("server_id") String serverId,
                                                                  @Param("role_level") String roleLevel,
                                                                  @Param("zone_id") String zoneId);
}
