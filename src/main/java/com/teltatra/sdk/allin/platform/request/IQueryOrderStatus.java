package com.teltatra.sdk.allin.platform.request;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;

import org.json.JSONObject;

/**
 * Asks the pay server for an order's status once the channel has answered paid.
 */
public interface IQueryOrderStatus {

    /**
     * The host is AllinHostConstant.getHostPay(). Answer {"code":1,"message":"","data":"{\"status\":n}"}
     * (data is JSON text); status 2, 3 or 4 means paid.
     */
    @GET(path = "/pay/order/status")
    KwaiHttp.KwaiHttpDescriber<JSONObject> requestQueryOrderStatus(@HostParam String hostPay,
                                                                   @Param("out_trade_no") String outTradeNo,
                                                                   @Param("app_id") String appId);
}
