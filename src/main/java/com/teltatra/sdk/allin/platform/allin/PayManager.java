/*
 * Runs the client side of an in-app purchase and the later order status checks. pay rejects calls
 * that come too fast, come before login or lack a required parameter. It then chains asynchronous
 * steps: checkProductList, then checkPayLimit, then getServerOrder, each starting only from the
 * previous step's callback. All steps share the singleton's loadingView, which is shown at the
 * start and dismissed on the paths that end the flow. checkOrder and checkOrderCallback both query
 * order status through requestOrderStatus and count statuses 2, 3 and 4 as success.
 */
package com.teltatra.sdk.allin.platform.allin;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.interfaces.SingleClickUtils;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.view.LoadingView;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.core.utils.KwaiJSON;
import com.teltatra.sdk.allin.core.wrapper.track.TraceIdManager;
import com.teltatra.sdk.allin.platform.PlatformCallback;
import com.teltatra.sdk.allin.platform.PlatformReport;
import com.teltatra.sdk.allin.platform.PlatformTemplate;
import com.teltatra.sdk.allin.platform.allin.beans.InternalProductDetail;
import com.teltatra.sdk.allin.platform.allin.pay.AllinPayResult;
import com.teltatra.sdk.allin.platform.allin.pay.PayModel;
import com.teltatra.sdk.allin.platform.listener.ICallback;
import com.teltatra.sdk.allin.platform.listener.OnChannelOrderExtraDataCallback;
import com.teltatra.sdk.allin.platform.request.CheckPayLimit;
import com.teltatra.sdk.allin.platform.request.IPayOrderRequest;
import com.teltatra.sdk.allin.platform.request.IQueryOrderStatus;
import com.teltatra.sdk.allin.platform.view.TipView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayManager {

    private static final String TAG = "PayManager";
    public static final String CHANNEL_PRODUCT_LIST_EXTENSION_JSON = "payChannel";

    /**
     * Only the most recent flow's view is held here; checkProductList overwrites it at the start
     * of every flow, and dismissLoadingView removes whatever it currently references.
     */
    private LoadingView loadingView;


    /**
     * Lazy holder idiom: INS is created when Holder is first initialized, on the first INS() call,
     * and JVM class initialization makes that creation happen once.
     */
    private static final class Holder {
        private static PayManager INS = new PayManager();
    }

    public static PayManager INS() {
        return Holder.INS;
    }

    /**
     * Private so the Holder instance is the only PayManager.
     */
    private PayManager() {

    }

    /**
     * 支付接口 需要检查的条件
     * <p>
     * 1、非频繁调用
     * 2、是否登录
     * 3、提供的所有支付参数是否满足要求
     *
     * @param payParams 支付参数
     */
    public void pay(Map<String, Object> payParams,
                    final PlatformTemplate platformTemplate, final ICallback<PayModel> callback) {
        // Runs before any check, so every call, rejected or not, generates a fresh pay trace id
        // and reports the game's call.
        logPayFuncCall(payParams);

        // Rate limiting comes first, so a rapid repeat call gets 10013 even if it would also fail
        // the login or parameter checks.
        if (SingleClickUtils.isFastClick("platform", "pay")) {
            Flog.d(TAG, "violent click pay");
            if (callback != null) {
                callback.onError(10013, "call pay API too frequently，please try again later.");
            }
            return;
        }
        Flog.i(TAG, "pay");
        if (!AllinDataManager.getInstance().isLoginSuccess()) {
            if (callback != null) {
                callback.onError(10004, "user un login");
            }
            return;
        }

        if (payParams == null) {
            if (callback != null) {
                callback.onError(10015, "pay params is null");
            }
            return;
        }

        // Every name listed in PayModel.payParams must map to a non-null value; a key present with
        // a null value counts as missing, and only the first missing name is reported with 10015.
        for (String param : PayModel.payParams) {
            if (payParams.get(param) == null) {
                if (callback != null) {
                    callback.onError(10015, "pay params error, lose param:" + param);
                }
                return;
            }
        }

        PayModel payParameters = new PayModel(payParams);

        checkProductList(payParameters, platformTemplate, callback);
    }

    private void checkProductList(final PayModel payParameters, final PlatformTemplate platformTemplate, final ICallback<PayModel> callback) {
        // The loading view appears only if the last activity is valid; otherwise loadingView stays
        // null and dismissLoadingView does nothing for this flow.
        Activity activity = ActivityLifeCycleManager.ins().getLastActivity();
        loadingView = null;
        if (NoneUtil.isValidActivity(activity)) {
            loadingView = LoadingView.show(activity, false);
        }

        platformTemplate.getProductListWithCallback(new ICallback<List<InternalProductDetail>>() {
            @Override
            public void onSuccess(List<InternalProductDetail> result) {
                String productId = payParameters.getPayProductId();
                // The supported channel list is computed from the full product list before the
                // selected product is searched for.
                List<String> lineProductList = ProductListManager.getInstance().getSupportedPayChannelList(productId, result);
                payParameters.setSupportedPayChannelList(lineProductList);
                // Linear scan that keeps the first product with a matching id; if none matches,
                // the selected detail stays unset and checkPayLimit ends the flow with 10014.
                for (InternalProductDetail tempProductDetail : result) {
                    if (productId.equals(tempProductDetail.getProductId())) {
                        payParameters.setSelectProductDetail(tempProductDetail);
                        break;
                    }
                }

                checkPayLimit(payParameters, platformTemplate, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // On a product list failure the caller receives the platform's error code with a
                // "get product list" prefix, and the flow stops here.
                if (callback != null) {
                    callback.onError(errorCode, "pay failed: get product list " + errorMessage);
                }
                dismissLoadingView();
            }
        });
    }

    private void dismissLoadingView() {
        if (loadingView != null) {
            loadingView.removeSelf();
        }
    }

    /**
     * Asks the server whether this purchase is within spending limits; a code of 1 or a network
     * failure both continue to getServerOrder, and any other code ends the flow.
     */
    private void checkPayLimit(PayModel payParameters, PlatformTemplate platformTemplate, ICallback<PayModel> callback) {
        String payCurrencyType = payParameters.getPayCurrencyType();
        InternalProductDetail selectProductDetail = payParameters.getSelectProductDetail();
        // Fails before any request is built, so no limit check is sent for an unknown product.
        if (selectProductDetail == null) {
            dismissLoadingView();
            if (callback != null) {
                callback.onError(10014, "product not exist");
            }
            return;
        }


        // Filled inside the extra-data callback below, so the request is sent only after the
        // channel data arrives.
        HashMap<String, String> payParams = new HashMap<>();
        // When the asynchronous lookup yields null, the synchronous getter is used as a fallback;
        // if both are null, no sandbox or force-limit flags are added.
        platformTemplate.getChannelOrderExtraData(channelOrderExtraData -> {
            if (channelOrderExtraData == null) {
                channelOrderExtraData = platformTemplate.getChannelOrderExtraData();
            }

            if (channelOrderExtraData != null) {
                // Only the exact value "sandbox" in sdk_type adds sandbox=1 to the limit check.
                String payMode = channelOrderExtraData.get("sdk_type");
                if ("sandbox".equals(payMode)) {
                    payParams.put("sandbox", "1");
                }
                // sdk_payload is parsed as JSON, and a true forceUseKsLimit in it adds
                // force_use_ks_limit=1; an empty or unparseable payload adds nothing.
                String sdkPayload = channelOrderExtraData.get("sdk_payload");
                if (!TextUtils.isEmpty(sdkPayload)) {
                    JSONObject payObj = KwaiJSON.parseObject(sdkPayload);
                    if (payObj != null) {
                        if (payObj.optBoolean("forceUseKsLimit")) {
                            payParams.put("force_use_ks_limit", "1");
                        }
                    }
                }
            }

            // The price for the chosen currency comes from the multi-currency map, with the
            // channel price as fallback. Example: with a map holding USD to 199 and currency USD,
            // money is "199"; with currency EUR absent from the map, the channel price is sent.
            // The cast expects Integer values in the map.
            Integer finalMoney = (Integer) selectProductDetail.getMultiCurrencyPayMap().get(payCurrencyType);
            if (finalMoney == null) {
                finalMoney = selectProductDetail.getChannelPrice();
            }

            payParams.put("app_id", AllinDataManager.getInstance().getAppId());
            payParams.put("game_id", AllinDataManager.getInstance().getUserData().getSdkUserId());
            payParams.put("money", String.valueOf(finalMoney));
            payParams.put("currency_type", payCurrencyType);
            payParams.put("device_type", "1");
            payParams.put("channel_id", AllinDataManager.getInstance().getChannel());
            payParams.put("server_id", payParameters.getPayServerId());

            KwaiHttp.ins().create(CheckPayLimit.class)
                    .checkPayLimit(AllinHostConstant.getINS().getHostPay(), payParams)
                    .subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) {
                            // optInt and optBoolean return 0 and false when a field is missing, so
                            // a response without "code" is treated as a rejection.
                            int status = result.optInt("code");
                            String message = result.optString("message");
                            boolean isAlert = result.optBoolean("isAlert");
                            Activity activity = ActivityLifeCycleManager.ins().getLastActivity();
                            // The loading view stays up on success because the order step
                            // dismisses it.
                            if (status == 1) {
                                getServerOrder(payParameters, platformTemplate, callback);
                            } else {
                                // A rejection is logged with an empty trade number and passed to
                                // the caller with the server's code and message.
                                dismissLoadingView();
                                logPreparePayResult(status, message, "");
                                if (callback != null) {
                                    callback.onError(status, message);
                                }
                                // The alert popup needs all three of the server's isAlert flag, a
                                // non-empty message and a valid activity; the error callback has
                                // already fired either way.
                                if (isAlert && !TextUtils.isEmpty(message) && NoneUtil.isValidActivity(activity)) {
                                    Bundle args = new Bundle();
                                    args.putString(TipView.KEY_MESSAGE, message);
                                    TipView popView = new TipView(args);
                                    KwaiFrameViewManager.getInstance().add(activity, popView);
                                }
                            }
                        }

                        @Override
                        public void onFailure(KwaiNetException error) {
                            // A network failure of the limit check does not block payment; the
                            // flow proceeds to ordering as if the check had passed.
                            getServerOrder(payParameters, platformTemplate, callback);
                        }
                    });

        });


    }

    /**
     * 下单
     *
     * @param payParameters pay params
     */
    private void getServerOrder(PayModel payParameters, final PlatformTemplate platformTemplate, final ICallback<PayModel> callback) {

        // Login is checked again because the asynchronous steps above may have taken time since
        // pay checked it.
        if (!AllinDataManager.getInstance().isLoginSuccess()) {
            dismissLoadingView();
            if (callback != null) {
                callback.onError(10004, "user un login");
            }
            return;
        }

        String payCurrencyType = payParameters.getPayCurrencyType();
        InternalProductDetail selectProductDetail = payParameters.getSelectProductDetail();
        if (selectProductDetail == null) {
            dismissLoadingView();
            if (callback != null) {
                callback.onError(10014, "product not exist");
            }
            return;
        }

        final String title = selectProductDetail.getProductName();
        final String productDes = selectProductDetail.getProductDes();
        // Same price rule as checkPayLimit; it is copied into finalMoney so the anonymous
        // callbacks below can capture it.
        Integer money = (Integer) selectProductDetail.getMultiCurrencyPayMap().get(payCurrencyType);
        if (money == null) {
            money = selectProductDetail.getChannelPrice();
        }
        final int finalMoney = money;

        final Map<String, String> payParams = new HashMap<>();
        payParams.put("app_id", AllinDataManager.getInstance().getAppId());
        payParams.put("channel_id", AllinDataManager.getInstance().getChannel());

        payParams.put("role_id", payParameters.getPayRoleId());
        // Role name and level come from the stored game data rather than the pay parameters, and
        // are sent only when non-empty.
        String roleName = AllinDataManager.getInstance().getGameData().roleName;
        if (!TextUtils.isEmpty(roleName)) {
            payParams.put("role_name", roleName);
        }
        String roleLevel = AllinDataManager.getInstance().getGameData().roleLevel;
        if (!TextUtils.isEmpty(roleLevel)) {
            payParams.put("role_level", roleLevel);
        }
        payParams.put("server_id", payParameters.getPayServerId());
        payParams.put("product_id", payParameters.getPayProductId());
        payParams.put("product_name", title);
        payParams.put("product_desc", productDes);
        payParams.put("money", String.valueOf(finalMoney));
        payParams.put("currency_type", payCurrencyType);
        payParams.put("notify_url", payParameters.getPayNotifyUrl());
        payParams.put("extension", payParameters.getPayExtension());
        payParams.put("game_id", AllinDataManager.getInstance().getUserData().getSdkUserId());
        payParams.put("sign", payParameters.getPaySign());
        // The third-party trade number is optional and omitted when empty.
        String payThirdPartyTradeNo = payParameters.getPayThirdPartyTradeNo();
        if (!TextUtils.isEmpty(payThirdPartyTradeNo)) {
            payParams.put("third_party_trade_no", payThirdPartyTradeNo);
        }
        // 渠道下单附加数据
        platformTemplate.getChannelOrderExtraData(new OnChannelOrderExtraDataCallback() {
            @Override
            public void onResult(Map<String, String> extraData) {
                // Same fallback to the synchronous extra-data getter as in checkPayLimit.
                if (extraData == null) {
                    extraData = platformTemplate.getChannelOrderExtraData();
                }
                if (extraData != null) {
                    // putAll runs after the base fields, so channel extra data with the same key
                    // replaces values such as app_id or money.
                    payParams.putAll(extraData);
                }
                // Channel pay extras are serialized into one JSON string under sdk_payload and
                // sent only when the map has entries.
                Map<String, String> otherChannelPayParams = platformTemplate.getChannelPayExtraData();
                if (otherChannelPayParams != null && !otherChannelPayParams.isEmpty()) {
                    JSONObject jsonObject = new JSONObject();
                    for (Map.Entry<String, String> entry : otherChannelPayParams.entrySet()) {
                        KwaiJSON.put(jsonObject, entry.getKey(), entry.getValue());
                    }
                    payParams.put("sdk_payload", jsonObject.toString());
                }
                logPayStart();

                // 请求服务端下单
                IPayOrderRequest requestApi = KwaiHttp.ins().create(IPayOrderRequest.class);
                requestApi.order(AllinHostConstant.getINS().getHostPay(), AllinDataManager.getInstance().getAppId(), payParams)
                        .subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject params) {
                                // Dismissed before the response is examined, so every order
                                // response, including status 160, removes the loading view.
                                dismissLoadingView();
                                final int status = params.optInt("code");
                                final String message = params.optString("message");
                                final String data = params.optString("data");
                                // Order data from the response is stored on the model before the
                                // order id is read, so the id logged and reported comes after that
                                // update.
                                if (!TextUtils.isEmpty(data)) {
                                    payParameters.setOrderData(data);
                                }
                                final String outTradeNo = payParameters.getOrderId();
                                logPreparePayResult(status, message, outTradeNo);
                                // Status 1 posts the order event and then hands the filled model
                                // to the caller; the event is posted first, and it cannot throw
                                // into this path.
                                if (status == 1) {
                                    reportPayOrderEvent(outTradeNo, finalMoney);
                                    if (callback != null) {
                                        callback.onSuccess(payParameters);
                                    }
                                } else if (160 == status) {
                                    AllinPayResult allinPayResult = new AllinPayResult();
                                    allinPayResult.updateData(payParameters.getPayProductId(), title, payParameters.getPayExtension());
                                    PlatformCallback.getInstance().payCallback(1, "success", allinPayResult, payParameters);
                                } else {
                                    if (callback != null) {
                                        callback.onError(status, message);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(KwaiNetException exception) {
                                // The logged message and the caller's message use the same "pay
                                // failed: order" prefix and the exception's error code.
                                dismissLoadingView();
                                logPreparePayResult(exception.getErrorCode(), "pay failed: order " + exception.getMessage(), "");
                                if (callback != null) {
                                    callback.onError(exception.getErrorCode(), "pay failed: order " + exception.getMessage());
                                }
                            }
                        });
            }
        });
    }

    /**
     * Static, so it can be called without the singleton; each call starts a new pay trace id.
     * Missing values become empty strings, and null params send an empty data map.
     */
    public static void logPayFuncCall(Map<String, Object> payParams) {
        TraceIdManager.getInstance().generatePayTraceId();
        Map<String, Object> data = new HashMap<>();
        if (payParams != null) {
            data.put("thirdPartyTradeNo", payParams.get("thirdPartyTradeNo") == null ? "" : payParams.get("thirdPartyTradeNo").toString());
            data.put("productId", payParams.get("productId") == null ? "" : payParams.get("productId").toString());
        }
        PlatformReport.payReport("game_call_allin_pay_func", data);
    }

    /**
     * Marks the point just before the order request, tagged as client-mode payment.
     */
    public static void logPayStart() {
        Map<String, Object> data = new HashMap<>();
        data.put("pay_model", "client");
        PlatformReport.payReport("allin_sdk_pay_start", data);
    }

    /**
     * String concatenation turns a null outTradeNo into the text "null" rather than failing.
     */
    public static void logPreparePayResult(int status, String message, String outTradeNo) {
        Map<String, Object> data = new HashMap<>();
        data.put("result", "" + status);
        data.put("errorMsg", message);
        data.put("outTradeNo", "" + outTradeNo);
        PlatformReport.payReport("allin_sdk_prepare_pay_result", data);
    }

    /**
     * Every Throwable from the event bus is caught and printed, so a failing event post cannot
     * stop the success callback that follows.
     */
    private void reportPayOrderEvent(String outTradeNo, int money) {
        try {
            KwaiEventBus.buildEvent().setTag("order_event")
                    .put("orderId", outTradeNo)
                    .put("money", money)
                    .post();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * 订单检查 无回调，直接通知游戏
     *
     * @param payResult       支付结果
     * @param payParameters   支付参数 包含订单号等
     */
    public void checkOrder(final AllinPayResult payResult, final PayModel payParameters) {
        // Has no caller callback: every outcome goes through PlatformCallback.payCallback. Code 1
        // means the server reports status 2, 3 or 4; any other status, a parse error or a network
        // failure gives 10037.
        Flog.d(TAG, "开始检测订单状态 无回调");
        requestOrderStatus(payParameters.getOrderId(),
                new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        try {
                            // The "data" field is itself a JSON string that is parsed a second
                            // time; a missing field or missing status throws JSONException and is
                            // handled below as a parse failure.
                            JSONObject objectInJson = new JSONObject(jsonObject.getString("data"));
                            int status = objectInJson.getInt("status");
                            Flog.d(TAG, "订单状态 status: " + status);
                            if (
                                    status == 2
                                            || status == 3
                                            || status == 4) {
                                Flog.d(TAG, "订单状态检测成功 直接通知游戏 购买成功");
                                PlatformCallback.getInstance().payCallback(1,
                                        "购买成功",
                                        payResult,
                                        payParameters);
                            } else {
                                //其他情况以服务端订单状态为准
                                Flog.d(TAG, "订单未发货 通知游戏 支付失败 以服务端状态为准");
                                PlatformCallback.getInstance().payCallback(10037,
                                        "订单状态未知，以服务端状态为准",
                                        payResult,
                                        payParameters);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Flog.d(TAG, "订单状态数据解析失败 通知游戏 支付失败 以服务端状态为准");
                            //其他情况以服务端订单状态为准
                            PlatformCallback.getInstance().payCallback(10037,
                                    "订单状态数据解析失败,以服务端结果为准",
                                    payResult,
                                    payParameters);
                        }
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        // The network failure message carries both the error code and the text,
                        // for example "code:500 msg:timeout".
                        String msg = String.format("code:%s msg:%s",
                                e.getErrorCode(),
                                e.getMessage());
                        Flog.d(TAG, "订单状态检测接口调用失败 " + msg);
                        PlatformCallback.getInstance().payCallback(10037,
                                msg,
                                payResult,
                                payParameters);
                    }
                });

    }


    /**
     * 订单检查 有回调，通过回调通知调用方
     *
     * @param outTradeNo     订单号
     * @param payResultExtra 结果回调
     */
    public void checkOrderCallback(final String outTradeNo,
                                   final ICallback<Void> payResultExtra) {
        // Same status mapping as checkOrder, but results go to payResultExtra, which must be
        // non-null because it is called without a check; success passes null.
        Flog.d(TAG, "开始检测订单状态 有回调");

        requestOrderStatus(outTradeNo,
                new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        try {
                            JSONObject objectInJson = new JSONObject(jsonObject.getString("data"));
                            int status = objectInJson.getInt("status");
                            Flog.d(TAG, "订单状态 status: " + status);
                            if (
                                    status == 2
                                            || status == 3
                                            || status == 4) {
                                Flog.d(TAG, "订单状态检测成功  callback通知插件 购买成功");
                                payResultExtra.onSuccess(null);
                            } else {
                                //其他情况以服务端订单状态为准
                                Flog.d(TAG, "订单未发货 callback通知插件失败");
                                payResultExtra.onError(10037,
                                        "订单状态未知，以服务端状态为准");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Flog.d(TAG, "订单状态数据解析失败 callback通知插件失败");
                            //其他情况以服务端订单状态为准
                            payResultExtra.onError(10037,
                                    "订单状态数据解析失败,以服务端结果为准");
                        }
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        String msg = String.format("code:%s msg:%s",
                                e.getErrorCode(),
                                e.getMessage());
                        Flog.d(TAG, "订单状态检测接口调用失败  callback通知插件   " + msg);
                        payResultExtra.onError(10037,
                                msg);
                    }
                });
    }

    /**
     * Shared by both order checks: it sends the trade number and the current app id to the pay
     * host, and the subscriber interprets the result.
     */
    private void requestOrderStatus(String outTradeNo, KwaiHttp.KwaiHttpSubscriber<JSONObject> subscriber) {
        String appId = AllinDataManager.getInstance().getAppId();
        KwaiHttp.ins().create(IQueryOrderStatus.class)
                .requestQueryOrderStatus(AllinHostConstant.getINS().getHostPay(), outTradeNo, appId).subscribe(subscriber);
    }
}
