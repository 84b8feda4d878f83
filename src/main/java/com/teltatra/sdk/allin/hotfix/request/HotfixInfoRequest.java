/*
 * Declares the GET call to the /game/hotfix/patch path on a host supplied per call, typed so its
 * response is read as a HotfixInfoBean.
 */
package com.teltatra.sdk.allin.hotfix.request;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.hotfix.beans.HotfixInfoBean;

public interface HotfixInfoRequest {

    /**
     * 补丁查询接口
     */
    @GET(path = "/game/hotfix/patch")
    KwaiHttp.KwaiHttpDescriber<HotfixInfoBean> requestPatchInfo(@HostParam String host);
}
