/*
 * Copies one InternalProductDetail into a fixed snapshot and turns it into the JSON the game gets,
 * so later price merges do not change an entry already built.
 */
package com.teltatra.sdk.allin.platform.bean;

import com.teltatra.sdk.allin.platform.allin.beans.InternalProductDetail;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the game receives it in getProductList: id, name, description, the price the
 * channel charges (smallest currency unit) and its currency.
 */
public class GameProductDetail {

    private final String productId;
    private final String productName;
    private final String productDesc;
    private final int price;
    private final String currencyType;

    /**
     * detail must not be null; it is read right away.
     */
    public GameProductDetail(InternalProductDetail detail) {
        productId = detail.getProductId();
        productName = detail.getProductName();
        productDesc = detail.getProductDes();
        // getChannelPrice never returns null, so this unboxing cannot fail: with a server price of
        // 600, it gives 648 after the channel reported 648, else 600.
        price = detail.getChannelPrice();
        // Falls back to the server's currency_type when the channel gave none or "".
        currencyType = detail.getChannelCurrency();
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("productName", productName);
            json.put("productDesc", productDesc);
            json.put("price", price);
            json.put("currencyType", currencyType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
