/*
 * Connects the shared platform template to the Xiaomi game-center SDK through one lazily created
 * instance. Init, login, pay and exit each get the main activity from the lifecycle manager first.
 * If it is missing or finishing, they report a failure code through PlatformCallback and skip the
 * SDK. Otherwise they call MiCommplatform and map its integer result onto the shared Constants
 * codes, again reported through PlatformCallback. A successful login goes on to PlatformManager as
 * JSON, and payment parses the order JSON into a MiBuyInfo before the SDK call.
 */
package com.teltatra.sdk.allin.platform.xiaomi;

import android.app.Activity;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.platform.PlatformCallback;
import com.teltatra.sdk.allin.platform.PlatformTemplate;
import com.teltatra.sdk.allin.platform.allin.PlatformManager;
import com.teltatra.sdk.allin.platform.allin.pay.AllinPayResult;
import com.teltatra.sdk.allin.platform.allin.pay.PayModel;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.Map;

import org.json.JSONObject;

public class XiaomiPlatform extends PlatformTemplate {

    private static final String TAG = "XiaomiPlatform";

    private XiaomiPlatform() {
    }

    /**
     * 获取单例
     */
    public static XiaomiPlatform getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * The holder class is loaded, and the instance built, only on the first getInstance call; JVM
     * class initialization makes that creation happen once even across threads.
     */
    private static class InstanceImpl {
        private static final XiaomiPlatform mInstance = new XiaomiPlatform();
    }

    @Override
    public String getPlatformName() {
        return "xiaomi";
    }

    @Override
    public String getPlatformVersion() {
        return MiCommplatform.getSdkVersion();
    }

    /**
     * 初始化
     */
    @Override
    public void init() {
        // The base template's init runs before the activity check, so it still happens when this
        // method then reports failure.
        super.init();
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        if (null == activity || activity.isFinishing()) {
            PlatformCallback.getInstance().initCallback(Constants.CODE_INIT_FAILURE, "初始化时activity异常");
            return;
        }

        //同意用户协议
        MiCommplatform.getInstance().onUserAgreed(activity);
        // Success is reported as soon as onUserAgreed returns; nothing waits for a further SDK
        // result.
        PlatformCallback.getInstance().initCallback(Constants.CODE_SUCCESS, "初始化成功");
    }

    @Override
    public void login(Map<String, Object> params) {
        super.login(params);
        Flog.d(TAG, "开始登录...");
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        if (null == activity || activity.isFinishing()) {
            PlatformCallback.getInstance().loginCallback(Constants.CODE_LOGIN_FAILURE, "登录时activity异常", null);
            return;
        }

        /*
         * 调用登录接口
         */
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
                // Xiaomi login codes split three ways: 0 goes on to the server login, -12 becomes
                // a cancel, and every other code becomes a failure whose text comes from
                // ErrorCodeUtil.
                switch (code) {
                    case 0:
                        Flog.d(TAG, "登录成功");
                        // A success code with no account info is still reported as a failure,
                        // since there is no uid or session to forward.
                        if (null == miAccountInfo) {
                            PlatformCallback.getInstance().loginCallback(Constants.CODE_LOGIN_FAILURE, "小米返回数据异常，请重试", null);
                            return;
                        }

                        String uid = miAccountInfo.getUid();
                        String session = miAccountInfo.getSessionId();
                        String nickname = miAccountInfo.getNikename();
                        // No loginCallback is made on this path; doLogin hands the credentials to
                        // PlatformManager instead.
                        doLogin(uid, session, nickname);
                        break;

                    case -12:
                        Flog.d(TAG, "登录取消");
                        PlatformCallback.getInstance().loginCallback(Constants.CODE_LOGIN_CANCEL, ErrorCodeUtil.getLoginErrorMessage(code), null);
                        break;

                    default:
                        String msg = ErrorCodeUtil.getLoginErrorMessage(code);
                        Flog.d(TAG, "登录失败：" + msg);
                        PlatformCallback.getInstance().loginCallback(Constants.CODE_LOGIN_FAILURE, msg, null);
                        break;
                }
            }
        });
    }

    /**
     * Packs the uid, session id and nickname under the keys uid, session and nickName and passes
     * them to PlatformManager's login request, with null as the second argument. Any exception in
     * the try, from building the JSON or from the request call, becomes a login failure callback.
     */
    private void doLogin(String uid, String session, String nickname) {
        //构造json
        JSONObject loginJo = new JSONObject();
        try {
            loginJo.put("uid", uid);
            loginJo.put("session", session);
            loginJo.put("nickName", nickname);
            PlatformManager.INS().platformLoginRequest(loginJo, null);
        } catch (Exception e) {
            e.printStackTrace();
            PlatformCallback.getInstance().loginCallback(Constants.CODE_LOGIN_FAILURE, "登录json构造失败", null);
        }
    }

    @Override
    public void pay(PayModel payModel) {
        super.pay(payModel);
        Flog.d(TAG, "开始支付...");

        // The result object gets the product id, name and extension before the order is parsed, so
        // even the order-error callback below carries them.
        AllinPayResult allinPayResult = new AllinPayResult();
        String productId = payModel.getParamsValue("productId");
        String productName = payModel.getProductName(productId);
        String extension = payModel.getParamsValue("extension");
        allinPayResult.updateData(productId, productName, extension);

        try {
            //解析金额、订单号和订单描述，用于支付
            String orderData = payModel.getOrderData();
            // The order data must be JSON whose biz_content field is itself a JSON string; a
            // missing key, a wrong type or unparsable text throws and is reported as an order-info
            // error.
            JSONObject orderJo = new JSONObject(orderData);
            String bizContent = orderJo.getString("biz_content");
            JSONObject jsonObject = new JSONObject(bizContent);

            String cpOrderNumber = jsonObject.getString("cpOrderNumber");
            String extInfo = jsonObject.getString("extInfo");
            int fen = jsonObject.getInt("amount");
            // amount is read in fen and converted with integer division, e.g. 600 becomes 6, and
            // that yuan value is what MiBuyInfo receives.
            int yuan = fen / 100;

            MiBuyInfo miBuyInfo = new MiBuyInfo();
            miBuyInfo.setCpOrderId(cpOrderNumber);
            miBuyInfo.setCpUserInfo(extInfo);

            miBuyInfo.setAmount(yuan);

            // doPay checks the activity only after parsing, so a bad order is reported as an order
            // error even when no activity is available.
            doPay(miBuyInfo, allinPayResult, payModel);

        } catch (Exception e) {
            e.printStackTrace();
            PlatformCallback.getInstance().payCallback(Constants.CODE_ORDER_INFO_ERROR, "订单信息异常", allinPayResult, payModel);
        }
    }

    private void doPay(MiBuyInfo miBuyInfo, AllinPayResult allinPayResult, PayModel payModel) {
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        if (null == activity || activity.isFinishing()) {
            PlatformCallback.getInstance().payCallback(Constants.CODE_PAY_FAILURE, "支付时activity异常", allinPayResult, payModel);
            return;
        }

        /*
         * 调用支付接口
         */
        MiCommplatform.getInstance().miUniPay(activity, miBuyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
                // 0 is success, -18004 is cancel, and any other code is a failure with text from
                // ErrorCodeUtil; every branch passes the same result object and pay model back.
                switch (code) {
                    case 0:
                        Flog.d(TAG, "支付成功");
                        PlatformCallback.getInstance().payCallback(Constants.CODE_SUCCESS, "支付成功", allinPayResult, payModel);
                        break;

                    case -18004:
                        Flog.d(TAG, "取消支付");
                        PlatformCallback.getInstance().payCallback(Constants.CODE_PAY_CANCEL, ErrorCodeUtil.getPayErrorMessage(code), allinPayResult, payModel);
                        break;

                    default:
                        String msg = ErrorCodeUtil.getPayErrorMessage(code);
                        Flog.d(TAG, "支付失败" + msg);
                        PlatformCallback.getInstance().payCallback(Constants.CODE_PAY_FAILURE, msg, allinPayResult, payModel);
                        break;
                }
            }
        });
    }

    @Override
    public void logout() {
        // No Xiaomi SDK call is made here; after the base logout, success is always reported.
        super.logout();
        PlatformCallback.getInstance().logoutCallback(Constants.CODE_SUCCESS, "logout success");
    }

    @Override
    public void exit() {
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        if (null == activity || activity.isFinishing()) {
            PlatformCallback.getInstance().exitCallback(Constants.CODE_EXIT_APP_ACTIVITY_ERROR, "退出app时activity异常");
            return;
        }

        /*
         *  调用退出接口
         */
        MiCommplatform.getInstance().miAppExit(activity, new OnExitListner() {
            @Override
            public void onExit(int code) {
                Flog.d(TAG, "退出app code：" + code);

                int status;
                String msg;
                // Only -1 counts as cancelling the exit; every other code is reported as a
                // confirmed exit.
                if (code == -1) {
                    status = Constants.CODE_EXIT_APP_CANCEL;
                    msg = "取消退出";
                } else {
                    status = Constants.CODE_SUCCESS;
                    msg = "确认退出";
                }
                PlatformCallback.getInstance().exitCallback(status, msg);
            }
        });
    }

}
