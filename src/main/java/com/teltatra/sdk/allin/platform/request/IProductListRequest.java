package com.teltatra.sdk.allin.platform.request;

import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.ParamMap;

import org.json.JSONObject;

import java.util.Map;

/**
 * The products the pay server sells in this app and channel.
 */
public interface IProductListRequest {

    /**
     * The host is AllinHostConstant.getHostPay(); extra holds the channel's product-list fields
     * (may be null). Answer {"code":1,"message":"","data":[{"product_id","product_name",
     * "product_desc","price" (smallest unit),"currency_type","multi_currency_pay":{currency:price},
     * "payChannel":[channel ids]}]}.
     */
    @GET(path = "/pay/product/list")
    KwaiHttp.KwaiHttpDescriber<JSONObject> requestProductList(@HostParam String hostPay,
                                                              @Param("app_id") String appId,
                                                              @Param("channel_id") String channelId,
                                                              @ParamMap Map<String, String> extra);
}
