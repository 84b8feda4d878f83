package com.teltatra.sdk.allin.push.kwai.request;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.POST;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;
import com.teltatra.sdk.allin.push.kwai.bean.PassportInfoBean;

/**
 * Trades the signed-in SDK user for a push passport.
 */
public interface PushPassportRequest {

    /**
     * The host is AllinHostConstant.getHostGame(). Form fields game_id, game_token, app_id. The
     * answer is the passport itself: {"uid":…, "service_token":…, "ssecurity":…, "sid":…}; a
     * refusal is a non-2xx status.
     */
    @POST(path = "/push/passport")
    KwaiHttp.KwaiHttpDescriber<PassportInfoBean> requestPassportInfo(@HostParam String host,
                                                                     @Param("game_id") String sdkUid,
                                                                     @Param("game_token") String sdkToken,
                                                                     @Param("app_id") String appId);
}
