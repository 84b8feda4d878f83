/*
 * Declares one annotated GET call that fetches a paged resource list into a ResourceBean, for the
 * base HTTP layer to build.
 */
package com.teltatra.sdk.allin.plugin.wiki.net;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;

public interface ResourceRequest {
    @GET(path = "/activity/open/resList/page")
    KwaiHttp.KwaiHttpDescriber<ResourceBean> requestWikiRes(@HostParam String host, @Param("appLanguage") String appLanguage, @Param("positionId") String positionId, @Param("appIdString") String appIdString);
}
