/*
 * Base class that each channel integration extends: it gives default or empty behaviour for
 * account, payment, role and UI calls, plus shared logic for product lists, exit, account info and
 * the back key. A product-list request runs as a chain: ProductListManager fetches the internal
 * list, getChannelProductList (overridable, default reports no channel data) adds channel details,
 * ProductListManager merges both, and callbackProductListData turns the result into game JSON,
 * caches it and reports it through PlatformCallback. The two public flags are shared with
 * PlatformWrapperExternal: exit sets showAllinExitDialog, which the wrapper reads after calling
 * exit, and useAllinExitDialog decides whether onKeyDown sends the back key into that exit flow.
 */
package com.teltatra.sdk.allin.platform;

import android.content.Context;
import android.view.KeyEvent;

import com.teltatra.sdk.allin.base.allinbase.interfaces.SingleClickUtils;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;
import com.teltatra.sdk.allin.core.base.ActivityStackManager;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.data.AllinSDKGameData;
import com.teltatra.sdk.allin.core.data.ChannelRealNameData;
import com.teltatra.sdk.allin.core.monitor.Unmonitorable;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;
import com.teltatra.sdk.allin.platform.allin.PlatformManager;
import com.teltatra.sdk.allin.platform.allin.ProductListManager;
import com.teltatra.sdk.allin.platform.allin.beans.ChannelProductDetail;
import com.teltatra.sdk.allin.platform.allin.beans.InternalProductDetail;
import com.teltatra.sdk.allin.platform.allin.pay.PayModel;
import com.teltatra.sdk.allin.platform.bean.GameProductDetail;
import com.teltatra.sdk.allin.platform.listener.ICallback;
import com.teltatra.sdk.allin.platform.listener.OnChannelOrderExtraDataCallback;
import com.teltatra.sdk.allin.platform.listener.OnChannelProductListCallback;
import com.teltatra.sdk.allin.platform.view.PlatformViewHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlatformTemplate extends WrapperLifecycleTemplate {

    private static final String TAG = "PlatformTemplate";
    /**
     * Set to true by exit() once it shows the built-in exit view; PlatformWrapperExternal.exit
     * reads it right after calling exit() to report the exit type as "allin" or "channel". Nothing
     * in this class resets it to false.
     */
    public boolean showAllinExitDialog = false;
    /**
     * When true, onKeyDown turns an unhandled back key into the full exit flow; it is changed only
     * through setUseAllinExitDialog.
     */
    public boolean useAllinExitDialog = true;

    /**
     * 用于获取渠道名称
     */
    public abstract String getPlatformName();

    /**
     * 用于获取渠道版本号
     */
    public abstract String getPlatformVersion();

    public void attachBaseContext(Context context, String config) {
        // Stores the version reported by the subclass in AllinDataManager; a subclass that
        // overrides this method loses that step unless it calls super.
        AllinDataManager.getInstance().setPlatformVersion(getPlatformVersion());
    }

    /**
     * 用于初始化渠道相关接口
     */
    public void init() {
    }

    /**
     * 登录的具体实现
     */
    public void login(Map<String, Object> parameters) {
        // Only records the login call; a subclass that overrides login must call super to keep
        // this report.
        PlatformReport.reportCallLogin();
    }

    public void appOnCreate(Context context) {
    }

    /**
     * 是否支持重新登录
     */
    public boolean hasLogout(Map<String, Object> parameters) {
        return true;
    }

    /**
     * 注销登录的具体实现
     */
    public void logout() {
    }

    /**
     * 获取商品列表，来自游戏的调用优先使用缓存并回调结果
     */
    public void getProductList(final Map<String, Object> parameters) {
        // Anything other than "from" equal to "sdk", including a null map, counts as a game call.
        // Example: {"from":"sdk"} gives false, while {} or {"from":"game"} gives true.
        final boolean isFromGame = (parameters == null || !"sdk".equals(parameters.get("from")));
        // 如果是游戏侧触发，进行单击事件的过滤
        boolean callback = false;
        if (isFromGame) {
            String rule = "platform";
            String api = "getProductList";
            // A repeated game call that isFastClick rejects returns with no callback at all.
            if (SingleClickUtils.isFastClick(rule, api)) {
                Flog.d(TAG, "violent click " + api);
                return;
            }
            Flog.i(TAG, api);
            //记录接口调用埋点
            PlatformReport.payReport("allin_sdk_pay_productdetails_call",null);
            // A non-empty cache is reported at once, but the code still falls through and requests
            // the list again with needCallback false, so the cache is refreshed silently for the
            // next call.
            JSONObject data = ProductListManager.getInstance().getCacheProductListData();
            if (data != null && data.length() > 0) {
                //有缓存直接回调
                PlatformCallback.getInstance().getProductListCallback(1, "success", data);
            } else {
                //没有缓存需要接口回调
                callback = true;
            }
        }
        // Copied into a final local so the anonymous callbacks can read it. It is true only for a
        // game call with no usable cache; SDK calls and cache hits refresh without reporting.
        final boolean needCallback = callback;
        Flog.d(TAG, "getProductList from " + (isFromGame ? "game" : "sdk") + " and need callback = " + needCallback);
        // The login check applies only when a result must be reported, so an SDK-side or cache-hit
        // call still sends the request when nobody is logged in. Example: a game call with an
        // empty cache and no login gets code 10004 and stops here.
        if (!AllinDataManager.getInstance().isLoginSuccess() && needCallback) {
            PlatformCallback.getInstance().getProductListCallback(10004, "user un login", null);
            return;
        }
        getProductListWithCallback(new ICallback<List<InternalProductDetail>>() {
            @Override
            public void onSuccess(List<InternalProductDetail> internalProductDetailList) {
                // A null or empty list clears ProductListManager's data, and code 10020 is
                // reported only to a game caller that is still waiting.
                if (internalProductDetailList == null || internalProductDetailList.isEmpty()) {
                    ProductListManager.getInstance().clearData();
                    if (needCallback) {
                        PlatformCallback.getInstance().getProductListCallback(10020, "计费点配置为空，请配置计费点", null);
                    }
                    return;
                }
                callbackProductListData(internalProductDetailList, needCallback);
            }

            @Override
            public void onError(int code, String msg) {
                // Errors are dropped without a report unless a game caller is waiting.
                if (needCallback) {
                    PlatformCallback.getInstance().getProductListCallback(code, msg, null);
                }
            }
        });
    }

    /**
     * 通过回调的方式获取商品列表
     *
     * @param callback 接口回调
     */
    public void getProductListWithCallback(final ICallback<List<InternalProductDetail>> callback) {
        // Works in two stages: the internal list is stored in ProductListManager, then passed to
        // getChannelProductList, and callback receives what updateProductListData returns after
        // merging the currency and channel details. Errors from either stage go to callback, with
        // channel errors prefixed by "get channel product list error: "; a null callback is
        // accepted.
        ProductListManager.getInstance().requestProductList(new ICallback<List<InternalProductDetail>>() {
            @Override
            public void onSuccess(final List<InternalProductDetail> internalProductDetails) {
                Flog.d(TAG, "requestProductList size=" + internalProductDetails.size());
                // Stored before the channel call; updateProductListData below receives only the
                // currency and the channel details.
                ProductListManager.getInstance().setInternalProductDetails(internalProductDetails);
                getChannelProductList(internalProductDetails, new OnChannelProductListCallback() {
                    @Override
                    public void onSuccess(String currency, List<ChannelProductDetail> channelProductDetails) {
                        List<InternalProductDetail> productDetails = ProductListManager.getInstance().updateProductListData(currency, channelProductDetails);
                        if (callback != null) callback.onSuccess(productDetails);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callback != null)
                            callback.onError(code, "get channel product list error: " + msg);
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                if (callback != null) callback.onError(code, msg);
            }
        });
    }

    /**
     * 将商品列表转换为游戏侧数据，缓存并按需回调
     */
    private void callbackProductListData(List<InternalProductDetail> internalProductDetailList, boolean needCallback) {
        // Each internal detail becomes one GameProductDetail JSON object, in list order, wrapped
        // as {"products":[...]}; that object is cached and, when needCallback is true, reported
        // with code 1.
        JSONArray products = new JSONArray();
        for (InternalProductDetail detail : internalProductDetailList) {
            products.put(new GameProductDetail(detail).toJSONObject());
        }
        JSONObject data = new JSONObject();
        try {
            data.put("products", products);
            ProductListManager.getInstance().setCacheProductListData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (needCallback) {
            PlatformCallback.getInstance().getProductListCallback(1, "success", data);
        }
    }

    /**
     * 直接调用支付接口
     *
     * @param payModel 支付相关参数
     */
    public void pay(PayModel payModel) {
    }

    /**
     * 进入游戏时传递角色数据
     * @param gameData
     */
    public void enterGame(AllinSDKGameData gameData) {
    }

    protected void enterGames(Map<String, Object> parameters) {
    }

    /**
     * this interface has abandoned and 'getChannelOrderExtraData(final OnChannelOrderExtraDataCallback callback)' was recommended.
     *
     * Platform layer notifies the support layer to get the additional data of the payment order
     */
    @Deprecated
    public Map<String, String> getChannelOrderExtraData() {
        // Default returns null; subclasses are pointed to the asynchronous
        // getChannelOrderExtraData(callback) instead.
        return null;
    }

    /**
     * Platform layer notifies the support layer to get the additional data of the product list
     */
    public Map<String, String> getChannelProductListExtraData() {
        return null;
    }

    /**
     * Platform layer notifies the support layer to get the additional data of the payment order
     */
    public Map<String, String> getChannelPayExtraData() {
        return null;
    }

    /**
     * Platform layer notifies the support layer to get the additional data of the payment order
     * 异步方式
     */
    public void getChannelOrderExtraData(final OnChannelOrderExtraDataCallback orderExtraDataCallback) {
        // Default reports a null result immediately; a null callback is ignored.
        if (orderExtraDataCallback != null) {
            orderExtraDataCallback.onResult(null);
        }
    }

    /**
     * 获取渠道商品列表
     * 默认直接回调成功
     */
    public void getChannelProductList(List<InternalProductDetail> internalProductDetails, final OnChannelProductListCallback callback) {
        // Default reports a null currency and a null detail list, which getProductListWithCallback
        // passes unchanged to updateProductListData.
        callback.onSuccess(null, null);
    }

    public void updateRoleData(AllinSDKGameData gameData) {
    }

    /**
     * 退出游戏，显示退出界面
     */
    public void exit() {
        String rule = "platform";
        String api = "exit";
        // Repeated exit calls rejected by isFastClick return before the flag is touched or any
        // view is shown.
        if (SingleClickUtils.isFastClick(rule, api)) {
            Flog.d(TAG, "violent click " + api);
            return;
        }
        Flog.i(TAG, api);
        // The flag is set before the view opens, so PlatformWrapperExternal, which reads it as
        // soon as exit() returns, reports the built-in dialog; the view is attached to the game
        // activity held by ActivityStackManager.
        showAllinExitDialog = true;
        PlatformViewHelper.getInstance().showExitView(ActivityStackManager.getInstance().getGameActivity());
    }

    /**
     * 注销当前登录的账户
     */
    public void logoffAccount(Map<String, Object> parameters) {
    }

    /**
     * 是否需要单独绑定账户管理的入口
     */
    public boolean hasUserCenter(Map<String, Object> parameters) {
        return false;
    }

    /**
     * 打开用户中心
     */
    public void openUserCenter(Map<String, Object> parameters) {
    }

    /**
     * 绑定账户
     */
    public void bindAccount(Map<String, Object> parameters) {
    }

    /**
     * 解绑账户
     *
     * @param parameters
     */
    public void unbindAccount(Map<String, Object> parameters) {
    }

    /**
     * 打开平台账户管理
     */
    public void showAccountManager(Map<String, Object> parameters) {
    }

    /**
     * 是否需要显示帮助中心
     */
    public boolean hasHelpCenter(Map<String, Object> parameters) {
        return false;
    }

    /**
     * 开启帮助中心
     */
    public void openHelpCenter(Map<String, Object> parameters) {
    }

    /**
     * 设置语言
     */
    public void setLang(Map<String, Object> parameters) {
    }

    /**
     * 创建角色时传递参数
     */
    public void createRole(Map<String, Object> parameters) {
    }

    /**
     * 判断启动应用商店功能的状态
     */
    public boolean openStoreEnable(Map<String, Object> parameters) {
        return false;
    }

    /**
     * 启动应用商店
     */
    public void openStore(Map<String, Object> parameters) {
    }


    /**
     * 获取当前登录的账户信息
     */
    public void getAccountInfo(Map<String, Object> parameters) {
        String rule = "platform";
        String api = "getAccountInfo";
        if (SingleClickUtils.isFastClick(rule, api)) {
            Flog.d(TAG, "violent click " + api);
            return;
        }
        Flog.i(TAG, api);
        // Nothing is returned here; after the fast-click filter, the request is handed to
        // PlatformManager.INS().requestUserInfo().
        PlatformManager.INS().requestUserInfo();
    }

    /**
     * 获取当前登录的账户信息（同步）
     */
    public String getAccountInfoSync(Map<String, Object> parameters) {
        // Builds the synchronous answer from the stored user data: the "extension" field is
        // removed, and "certificated" and "adult" are added only when real-name data exists. A
        // JSONException while adding them is printed, and the user data is still returned.
        JSONObject res = AllinDataManager.getInstance().getUserData().toJSON();
        if (res.has("extension")) {
            res.remove("extension");
        }
        ChannelRealNameData realNameData = AllinDataManager.getInstance().getChannelRealNameData();
        if (realNameData != null) {
            try {
                res.put("certificated", realNameData.isCertificated());
                res.put("adult", realNameData.isAdult());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Flog.d(TAG, "getAccountInfoSync ==> " + res);
        return res.toString();
    }

    /**
     * 是否支持评论功能
     */
    public boolean isSupportAppReview(Map<String, Object> parameters) {
        return false;
    }

    public void setUseAllinExitDialog(Map<String, Object> parameters) {
        // Only a Boolean "useAllinExit" value changes the flag; a null map, a missing key or
        // another type such as the string "false" leaves it as it was.
        if (parameters == null) return;
        Object value = parameters.get("useAllinExit");
        if (value instanceof Boolean) {
            useAllinExitDialog = (Boolean) value;
        }
    }

    /**
     * Returns true when the key is consumed. For the back key, a global frame view that handles it
     * takes priority; otherwise, if useAllinExitDialog is set, the full exit flow of
     * PlatformWrapperExternal runs. A keyCode that is not an Integer, and every other key, returns
     * false so the caller handles it.
     */
    @Unmonitorable
    public boolean onKeyDown(Map<String, Object> parameters) {
        if (parameters == null) return false;
        Object keyCode = parameters.get("keyCode");
        Flog.d(TAG, "start onKeyDown keyCode=" + keyCode);
        if (keyCode instanceof Integer) {
            if ((int) keyCode == KeyEvent.KEYCODE_BACK) {
                //处理全局view
                if (KwaiFrameViewManager.getInstance().handleBackPressed()) {
                    return true;
                }
                if (useAllinExitDialog) {
                    PlatformWrapperExternal.getInstance().exit(null);
                    return true;
                }
            }
        }
        return false;
    }
}
