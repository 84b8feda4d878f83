package com.teltatra.sdk.allin.platform.allin;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.data.ChannelRealNameData;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.platform.PlatformCallback;
import com.teltatra.sdk.allin.platform.listener.ICallback;
import com.teltatra.sdk.allin.platform.request.IPlatformAccountRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The SDK's own account: after a channel sign-in it has the passport server check the channel's
 * data, keeps the SDK user in AllinDataManager, tells the other modules ("platform_login") and
 * answers the game's login. It also refreshes the account and forgets it at logout.
 */
public class PlatformManager {

    private static final String TAG = "PlatformManager";

    private static final class Holder {
        private static final PlatformManager INS = new PlatformManager();
    }

    public static PlatformManager INS() {
        return Holder.INS;
    }

    private PlatformManager() {
    }

    /**
     * @param channelData the channel's sign-in (for Xiaomi uid, session, nickName)
     * @param callback    also told the outcome when not null; the game is answered either way
     */
    public void platformLoginRequest(JSONObject channelData, final ICallback<JSONObject> callback) {
        Map<String, String> params = new HashMap<>();
        if (channelData != null) {
            for (Iterator<String> keys = channelData.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, channelData.optString(key));
            }
        }
        final String channel = AllinDataManager.getInstance().getChannel();
        Flog.d(TAG, "platformLoginRequest channel=" + channel);
        KwaiHttp.ins().create(IPlatformAccountRequest.class)
                .login(AllinHostConstant.getINS().getHostPassport(), AllinDataManager.getInstance().getAppId(), channel, params)
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        int code = result.optInt("result");
                        JSONObject user = result.optJSONObject("data");
                        if (code != 1) {
                            String msg = result.optString("error_msg", "login failed");
                            Flog.e(TAG, "login refused: " + code + " " + msg);
                            loginFailed(code, msg, callback);
                            return;
                        }
                        // A yes without a user and token cannot sign anybody in.
                        if (user == null || user.optString("game_id").isEmpty() || user.optString("game_token").isEmpty()) {
                            loginFailed(KwaiNetException.ERROR_CODE_PARSE, "login failed: no user in the answer", callback);
                            return;
                        }
                        AllinDataManager.UserData userData = AllinDataManager.getInstance().getUserData();
                        userData.update(user);
                        if (userData.getLoginType().isEmpty()) {
                            userData.setLoginType(channel);
                        }
                        Flog.i(TAG, "login success, sdk user " + userData.getSdkUserId());
                        // The other modules (tracking, push, performance) read the user on this event.
                        KwaiEventBus.buildEvent().setTag("platform_login")
                                .put("game_id", userData.getSdkUserId())
                                .put("login_type", userData.getLoginType())
                                .post();
                        JSONObject account = getAccountJSON();
                        if (callback != null) {
                            callback.onSuccess(account);
                        }
                        PlatformCallback.getInstance().loginCallback(1, "login success", account);
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        Flog.e(TAG, "login request failed: " + e.getErrorCode() + " " + e.getMessage());
                        loginFailed(e.getErrorCode(), "login failed: " + e.getMessage(), callback);
                    }
                });
    }

    private void loginFailed(int code, String msg, ICallback<JSONObject> callback) {
        if (callback != null) {
            callback.onError(code, msg);
        }
        PlatformCallback.getInstance().loginCallback(code, msg, null);
    }

    /**
     * Asks the passport server for the signed-in user again and answers getAccountInfo with it;
     * 10004 when nobody is signed in.
     */
    public void requestUserInfo() {
        if (!AllinDataManager.getInstance().isLoginSuccess()) {
            PlatformCallback.getInstance().getAccountInfoCallback(10004, "user un login", null);
            return;
        }
        final String gameId = AllinDataManager.getInstance().getUserData().getSdkUserId();
        KwaiHttp.ins().create(IPlatformAccountRequest.class)
                .requestUserInfo(AllinHostConstant.getINS().getHostPassport(), AllinDataManager.getInstance().getAppId(), gameId)
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        int code = result.optInt("result");
                        if (code != 1) {
                            PlatformCallback.getInstance().getAccountInfoCallback(code, result.optString("error_msg"), null);
                            return;
                        }
                        // An answer for another user (the player switched meanwhile) is not kept.
                        JSONObject user = result.optJSONObject("data");
                        if (user != null && gameId.equals(AllinDataManager.getInstance().getUserData().getSdkUserId())) {
                            AllinDataManager.getInstance().getUserData().update(user);
                        }
                        PlatformCallback.getInstance().getAccountInfoCallback(1, "success", getAccountJSON());
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        PlatformCallback.getInstance().getAccountInfoCallback(e.getErrorCode(),
                                "get account info failed: " + e.getMessage(), null);
                    }
                });
    }

    /**
     * Forgets the user and the product list, then posts "platform_logout".
     */
    public void onLogout() {
        Flog.i(TAG, "logout " + AllinDataManager.getInstance().getUserData().getSdkUserId());
        AllinDataManager.getInstance().getUserData().clear();
        ProductListManager.getInstance().clearData();
        KwaiEventBus.buildEvent().setTag("platform_logout").post();
    }

    /**
     * The user as the game sees it: the user data without "extension", plus certificated/adult
     * when the channel gave real-name data.
     */
    private JSONObject getAccountJSON() {
        JSONObject account = AllinDataManager.getInstance().getUserData().toJSON();
        account.remove("extension");
        ChannelRealNameData realNameData = AllinDataManager.getInstance().getChannelRealNameData();
        if (realNameData != null) {
            try {
                account.put("certificated", realNameData.isCertificated());
                account.put("adult", realNameData.isAdult());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return account;
    }
}
