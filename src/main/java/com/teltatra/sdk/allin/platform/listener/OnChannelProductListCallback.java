package com.teltatra.sdk.allin.platform.listener;

import com.teltatra.sdk.allin.platform.allin.beans.ChannelProductDetail;

import java.util.List;

/**
 * The channel's own product data (its currency and prices) to merge into the SDK's product list.
 */
public interface OnChannelProductListCallback {

    /**
     * @param currency              the channel's currency, null to keep the SDK's
     * @param channelProductDetails the channel's products, null when it has none
     */
    void onSuccess(String currency, List<ChannelProductDetail> channelProductDetails);

    void onError(int code, String msg);
}
