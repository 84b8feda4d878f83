package com.teltatra.sdk.allin.platform.allin;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.platform.PlatformDistribution;
import com.teltatra.sdk.allin.platform.PlatformTemplate;
import com.teltatra.sdk.allin.platform.allin.beans.ChannelProductDetail;
import com.teltatra.sdk.allin.platform.allin.beans.InternalProductDetail;
import com.teltatra.sdk.allin.platform.listener.ICallback;
import com.teltatra.sdk.allin.platform.request.IProductListRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The product list: fetched from the pay server, merged with the channel's prices, and kept both
 * as the SDK's list and as the game's answer (the cache getProductList answers from).
 */
public class ProductListManager {

    private static final String TAG = "ProductListManager";

    private List<InternalProductDetail> mInternalProductDetails = new ArrayList<>();
    private JSONObject mCacheProductListData;

    private static class InstanceImpl {
        private static final ProductListManager mInstance = new ProductListManager();
    }

    public static ProductListManager getInstance() {
        return InstanceImpl.mInstance;
    }

    private ProductListManager() {
    }

    /**
     * The game's last product answer {"products":[...]}, null before one.
     */
    public synchronized JSONObject getCacheProductListData() {
        return mCacheProductListData;
    }

    public synchronized void setCacheProductListData(JSONObject data) {
        mCacheProductListData = data;
    }

    /**
     * Forgets the list and the cached answer.
     */
    public synchronized void clearData() {
        mInternalProductDetails = new ArrayList<>();
        mCacheProductListData = null;
    }

    public synchronized void setInternalProductDetails(List<InternalProductDetail> internalProductDetails) {
        mInternalProductDetails = internalProductDetails == null ? new ArrayList<>() : internalProductDetails;
    }

    /**
     * Asks the pay server for the products of this app and channel, with the pay template's
     * product-list fields. A code other than 1 or a network failure goes to onError.
     */
    public void requestProductList(final ICallback<List<InternalProductDetail>> callback) {
        Map<String, String> extra = null;
        PlatformTemplate payTemplate = PlatformDistribution.getInstance().getPayTemplate();
        if (payTemplate != null) {
            extra = payTemplate.getChannelProductListExtraData();
        }
        KwaiHttp.ins().create(IProductListRequest.class)
                .requestProductList(AllinHostConstant.getINS().getHostPay(), AllinDataManager.getInstance().getAppId(),
                        AllinDataManager.getInstance().getChannel(), extra)
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        int code = result.optInt("code");
                        if (code != 1) {
                            Flog.e(TAG, "product list refused: " + code + " " + result.optString("message"));
                            if (callback != null) {
                                callback.onError(code, result.optString("message"));
                            }
                            return;
                        }
                        List<InternalProductDetail> list = new ArrayList<>();
                        JSONArray products = result.optJSONArray("data");
                        if (products != null) {
                            for (int i = 0; i < products.length(); i++) {
                                InternalProductDetail detail = InternalProductDetail.fromJSON(products.optJSONObject(i));
                                if (detail != null && !TextUtils.isEmpty(detail.getProductId())) {
                                    list.add(detail);
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(list);
                        }
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        Flog.e(TAG, "product list request failed: " + e.getErrorCode() + " " + e.getMessage());
                        if (callback != null) {
                            callback.onError(e.getErrorCode(), "request product list failed: " + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Puts the channel's currency and prices on the stored products (matched by product id) and
     * returns them. Without channel data the list stays as the server gave it.
     */
    public synchronized List<InternalProductDetail> updateProductListData(String currency, List<ChannelProductDetail> channelProductDetails) {
        for (InternalProductDetail detail : mInternalProductDetails) {
            if (!TextUtils.isEmpty(currency)) {
                detail.setChannelCurrency(currency);
            }
            if (channelProductDetails == null) {
                continue;
            }
            for (ChannelProductDetail channelDetail : channelProductDetails) {
                if (channelDetail != null && TextUtils.equals(detail.getProductId(), channelDetail.getProductId())) {
                    if (channelDetail.getPrice() != null) {
                        detail.setChannelPrice(channelDetail.getPrice());
                    }
                    break;
                }
            }
        }
        return new ArrayList<>(mInternalProductDetails);
    }

    /**
     * The pay channels the product may be paid through; empty when it is not in the list.
     */
    public List<String> getSupportedPayChannelList(String productId, List<InternalProductDetail> productDetails) {
        if (productDetails != null) {
            for (InternalProductDetail detail : productDetails) {
                if (TextUtils.equals(productId, detail.getProductId())) {
                    return new ArrayList<>(detail.getPayChannelList());
                }
            }
        }
        return new ArrayList<>();
    }
}
