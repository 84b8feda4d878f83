package com.teltatra.sdk.allin.platform.allin.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the game is told about a pay: the product, the game's extension, and once there is an
 * order its number, price and currency.
 */
public class AllinPayResult {

    private String productId = "";
    private String productName = "";
    private String extension = "";
    private String orderId = "";
    private int price;
    private String currencyType = "";

    public AllinPayResult() {
    }

    public void updateData(String productId, String productName, String extension) {
        this.productId = productId == null ? "" : productId;
        this.productName = productName == null ? "" : productName;
        this.extension = extension == null ? "" : extension;
    }

    /**
     * Takes the order number, price and currency of the pay call.
     */
    public void updateOrder(PayModel payModel) {
        if (payModel == null) {
            return;
        }
        orderId = payModel.getOrderId();
        price = payModel.getPayMoney();
        currencyType = payModel.getPayCurrencyType();
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("productName", productName);
            json.put("extension", extension);
            json.put("orderId", orderId);
            json.put("price", price);
            json.put("currencyType", currencyType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
