package com.teltatra.sdk.allin.internaltools.upgrade.model;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;

/**
 * The version server: the newest release of the app.
 */
public interface AppVersionInfoRequest {

    /**
     * GET {hostApp}/upgrade/version?app_id= (hostApp is AllinHostConstant.getHostApp()).
     */
    @GET(path = "/upgrade/version")
    KwaiHttp.KwaiHttpDescriber<HttpVersionInfo> requestAppVersion(@HostParam String hostApp,
                                                                  @Param("app_id") String appId);
}
