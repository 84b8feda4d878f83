package com.teltatra.sdk.allin.platform.allin.pay;

import android.text.TextUtils;

import com.teltatra.sdk.allin.platform.allin.beans.InternalProductDetail;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One pay call of the game: its parameters, the product chosen from the product list and the
 * order the pay server answered.
 */
public class PayModel {

    /**
     * The keys the game must give to pay; thirdPartyTradeNo is optional.
     */
    public static final String[] payParams = {"productId", "roleId", "serverId", "currencyType",
            "notifyUrl", "extension", "sign"};

    private final Map<String, Object> params = new HashMap<>();
    private InternalProductDetail selectProductDetail;
    private List<String> supportedPayChannelList = new ArrayList<>();
    private String orderData = "";
    private boolean orderChecked = false;

    public PayModel(Map<String, Object> payParams) {
        if (payParams != null) {
            params.putAll(payParams);
        }
    }

    /**
     * The parameter as text; "" when the game did not give it.
     */
    public String getParamsValue(String key) {
        Object value = params.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public String getPayProductId() {
        return getParamsValue("productId");
    }

    public String getPayRoleId() {
        return getParamsValue("roleId");
    }

    public String getPayServerId() {
        return getParamsValue("serverId");
    }

    public String getPayCurrencyType() {
        return getParamsValue("currencyType");
    }

    public String getPayNotifyUrl() {
        return getParamsValue("notifyUrl");
    }

    public String getPayExtension() {
        return getParamsValue("extension");
    }

    public String getPaySign() {
        return getParamsValue("sign");
    }

    public String getPayThirdPartyTradeNo() {
        return getParamsValue("thirdPartyTradeNo");
    }

    /**
     * The name of the chosen product when it is the one asked for, else "".
     */
    public String getProductName(String productId) {
        if (selectProductDetail != null && TextUtils.equals(productId, selectProductDetail.getProductId())) {
            return selectProductDetail.getProductName();
        }
        return "";
    }

    /**
     * What the chosen product costs in the pay currency: its price for that currency, else the
     * channel price; 0 before a product is chosen.
     */
    public int getPayMoney() {
        if (selectProductDetail == null) {
            return 0;
        }
        Object money = selectProductDetail.getMultiCurrencyPayMap().get(getPayCurrencyType());
        if (money instanceof Integer) {
            return (Integer) money;
        }
        return selectProductDetail.getChannelPrice();
    }

    public InternalProductDetail getSelectProductDetail() {
        return selectProductDetail;
    }

    public void setSelectProductDetail(InternalProductDetail selectProductDetail) {
        this.selectProductDetail = selectProductDetail;
    }

    public List<String> getSupportedPayChannelList() {
        return supportedPayChannelList;
    }

    public void setSupportedPayChannelList(List<String> supportedPayChannelList) {
        this.supportedPayChannelList = supportedPayChannelList == null ? new ArrayList<>() : supportedPayChannelList;
    }

    /**
     * The order the pay server answered, as JSON text: out_trade_no plus the channel's fields
     * (biz_content for Xiaomi).
     */
    public String getOrderData() {
        return orderData;
    }

    public void setOrderData(String orderData) {
        this.orderData = orderData == null ? "" : orderData;
    }

    /**
     * The pay server's order number (out_trade_no of the order data); "" without an order.
     */
    public String getOrderId() {
        if (TextUtils.isEmpty(orderData)) {
            return "";
        }
        try {
            return new JSONObject(orderData).optString("out_trade_no");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True once the order's status has been asked of the pay server after a paid answer.
     */
    public boolean isOrderChecked() {
        return orderChecked;
    }

    public void setOrderChecked(boolean orderChecked) {
        this.orderChecked = orderChecked;
    }
}
