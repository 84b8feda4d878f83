package com.teltatra.sdk.allin.platform.allin.beans;

import com.teltatra.sdk.allin.platform.allin.PayManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One product of the SDK's product list as the pay server configures it, with the channel's price
 * once the channel has given one. Prices are in the currency's smallest unit (fen for CNY).
 */
public class InternalProductDetail {

    private String productId = "";
    private String productName = "";
    private String productDes = "";
    private int price;
    private String currencyType = "";
    /**
     * currency → price (Integer), for games that pay in another currency than the default.
     */
    private final Map<String, Object> multiCurrencyPayMap = new HashMap<>();
    private final List<String> payChannelList = new ArrayList<>();
    private Integer channelPrice;
    private String channelCurrency;

    /**
     * Reads one entry of the product list answer: product_id, product_name, product_desc, price,
     * currency_type, multi_currency_pay {currency: price} and payChannel [channel ids].
     */
    public static InternalProductDetail fromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        InternalProductDetail detail = new InternalProductDetail();
        detail.productId = json.optString("product_id");
        detail.productName = json.optString("product_name");
        detail.productDes = json.optString("product_desc");
        detail.price = json.optInt("price");
        detail.currencyType = json.optString("currency_type");
        JSONObject multiCurrency = json.optJSONObject("multi_currency_pay");
        if (multiCurrency != null) {
            for (Iterator<String> keys = multiCurrency.keys(); keys.hasNext(); ) {
                String currency = keys.next();
                // PayManager casts these values to Integer.
                detail.multiCurrencyPayMap.put(currency, Integer.valueOf(multiCurrency.optInt(currency)));
            }
        }
        JSONArray payChannels = json.optJSONArray(PayManager.CHANNEL_PRODUCT_LIST_EXTENSION_JSON);
        if (payChannels != null) {
            for (int i = 0; i < payChannels.length(); i++) {
                String channel = payChannels.optString(i);
                if (channel != null && !channel.isEmpty()) {
                    detail.payChannelList.add(channel);
                }
            }
        }
        return detail;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDes() {
        return productDes;
    }

    public int getPrice() {
        return price;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public Map<String, Object> getMultiCurrencyPayMap() {
        return multiCurrencyPayMap;
    }

    public List<String> getPayChannelList() {
        return payChannelList;
    }

    /**
     * The price the channel charges, else the SDK's own price. Never null.
     */
    public Integer getChannelPrice() {
        return channelPrice != null ? channelPrice : Integer.valueOf(price);
    }

    public void setChannelPrice(Integer channelPrice) {
        this.channelPrice = channelPrice;
    }

    /**
     * The channel's currency, else the SDK's own.
     */
    public String getChannelCurrency() {
        return channelCurrency != null && !channelCurrency.isEmpty() ? channelCurrency : currencyType;
    }

    public void setChannelCurrency(String channelCurrency) {
        this.channelCurrency = channelCurrency;
    }
}
