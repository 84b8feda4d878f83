package com.teltatra.sdk.allin.platform.allin.beans;

/**
 * A product as a channel's own store lists it: its id and the price the channel charges (smallest
 * currency unit). A channel template hands a list of them to OnChannelProductListCallback.
 */
public class ChannelProductDetail {

    private final String productId;
    private final Integer price;

    public ChannelProductDetail(String productId, Integer price) {
        this.productId = productId;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Null when the channel gives no price for it.
     */
    public Integer getPrice() {
        return price;
    }
}
