package com.teltatra.sdk.allin.platform.request;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Body;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.POST;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;

import org.json.JSONObject;

import java.util.Map;

/**
 * Places the order of a pay with the pay server.
 */
public interface IPayOrderRequest {

    /**
     * The host is AllinHostConstant.getHostPay(); app_id goes in the query, the order fields as a
     * JSON body (app_id, channel_id, role_id, [role_name], [role_level], server_id, product_id,
     * product_name, product_desc, money, currency_type, notify_url, extension, game_id, sign,
     * [third_party_trade_no], the channel's extra fields, [sdk_payload]). Answer
     * {"code":1,"message":"ok","data":"<order JSON text>"}; the order text holds out_trade_no and
     * the channel's fields. Code 160: the order is paid already.
     */
    @POST(path = "/pay/order")
    KwaiHttp.KwaiHttpDescriber<JSONObject> order(@HostParam String hostPay,
                                                 @Param("app_id") String appId,
                                                 @Body Map<String, String> params);
}
