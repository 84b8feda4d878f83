package com.teltatra.sdk.allin.platform;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.platform.allin.PayManager;
import com.teltatra.sdk.allin.platform.allin.PlatformManager;
import com.teltatra.sdk.allin.platform.allin.pay.AllinPayResult;
import com.teltatra.sdk.allin.platform.allin.pay.PayModel;

import org.json.JSONObject;

/**
 * Sends the platform module's results to the game as module "platform" with the function's name
 * (init, login, pay, logout, exit, getProductList, getAccountInfo). Code 1 is success.
 */
public class PlatformCallback {

    private static final String TAG = "PlatformCallback";
    private static final String MODULE_NAME = "platform";

    private static class InstanceImpl {
        private static final PlatformCallback mInstance = new PlatformCallback();
    }

    public static PlatformCallback getInstance() {
        return InstanceImpl.mInstance;
    }

    private PlatformCallback() {
    }

    public void initCallback(int code, String msg) {
        callback("init", code, msg, null);
    }

    /**
     * @param data the signed-in user on success (PlatformManager), else null
     */
    public void loginCallback(int code, String msg, JSONObject data) {
        callback("login", code, msg, data);
    }

    /**
     * A paid answer (1) that comes with its pay call is first checked with the pay server
     * (PayManager.checkOrder), which calls back here with the server's word; only that answer
     * reaches the game, and a confirmed purchase posts "purchase_event".
     */
    public void payCallback(int code, String msg, AllinPayResult payResult, PayModel payModel) {
        if (code == 1 && payModel != null && !payModel.isOrderChecked()) {
            Flog.d(TAG, "channel answered paid, check the order " + payModel.getOrderId());
            payModel.setOrderChecked(true);
            PayManager.INS().checkOrder(payResult == null ? new AllinPayResult() : payResult, payModel);
            return;
        }
        JSONObject data = null;
        if (payResult != null) {
            payResult.updateOrder(payModel);
            data = payResult.toJSONObject();
        }
        if (code == 1 && data != null) {
            try {
                KwaiEventBus.buildEvent().setTag("purchase_event").put("pay_result", data).post();
            } catch (Throwable e) {
                Flog.e(TAG, "post purchase_event failed", e);
            }
        }
        callback("pay", code, msg, data);
    }

    /**
     * A successful logout forgets the user first (PlatformManager.onLogout).
     */
    public void logoutCallback(int code, String msg) {
        if (code == 1) {
            PlatformManager.INS().onLogout();
        }
        callback("logout", code, msg, null);
    }

    public void exitCallback(int code, String msg) {
        callback("exit", code, msg, null);
    }

    /**
     * @param data {"products":[...]} on success, else null
     */
    public void getProductListCallback(int code, String msg, JSONObject data) {
        callback("getProductList", code, msg, data);
    }

    public void getAccountInfoCallback(int code, String msg, JSONObject data) {
        callback("getAccountInfo", code, msg, data);
    }

    private void callback(String funcName, int code, String msg, JSONObject data) {
        Flog.d(TAG, funcName + " callback code=" + code + " msg=" + msg);
        BaseWrapperManager.getInstance().wrapperCallback(MODULE_NAME, funcName, code, msg, data);
    }
}
