package com.teltatra.sdk.allin.platform.request;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.POST;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.ParamMap;

import org.json.JSONObject;

import java.util.Map;

/**
 * Asks the pay server whether this pay is within the player's limits (minors' spending rules and
 * the like) before the order is placed.
 */
public interface CheckPayLimit {

    /**
     * The host is AllinHostConstant.getHostPay(). Form fields: app_id, game_id, money,
     * currency_type, device_type, channel_id, server_id, [sandbox], [force_use_ks_limit]. Answer
     * {"code":1,"message":"","isAlert":false}; any other code blocks the pay, and isAlert asks for
     * the message to be shown.
     */
    @POST(path = "/pay/limit/check")
    KwaiHttp.KwaiHttpDescriber<JSONObject> checkPayLimit(@HostParam String hostPay,
                                                         @ParamMap Map<String, String> params);
}
