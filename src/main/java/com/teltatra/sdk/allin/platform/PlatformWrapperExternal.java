/*
 * Game-facing entry points for platform calls: each method prepares its data from the game's
 * parameter map and hands a lambda to PlatformDistribution.distribute, which supplies two
 * templates. Login, logout, user center and language go to the first template only, pay goes
 * through PayManager with the second, and role update, enter-game and exit reach both, skipping
 * the second when it is the same object. Some methods first drop repeated calls through
 * SingleClickUtils, and login and pay turn distribution failures into callbacks with fixed error
 * codes.
 */
package com.teltatra.sdk.allin.platform;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.interfaces.SingleClickUtils;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.AllinReport;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.data.AllinSDKGameData;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.platform.allin.PayManager;
import com.teltatra.sdk.allin.platform.allin.pay.PayModel;
import com.teltatra.sdk.allin.platform.listener.ICallback;

import java.util.HashMap;
import java.util.Map;

public class PlatformWrapperExternal {

    private static final String TAG = "PlatformWrapperExternal";

    /**
     * Holder class that creates the single instance lazily on the first getInstance call.
     */
    private static class InstanceImpl {
        private static final PlatformWrapperExternal mInstance = new PlatformWrapperExternal();
    }

    public static PlatformWrapperExternal getInstance() {
        return InstanceImpl.mInstance;
    }

    private PlatformWrapperExternal() {
    }

    public void setLang(final Map<String, Object> parameters) {
        parameters.get("lang");
        // Forwards the whole parameter map to the first template only.
        PlatformDistribution.getInstance().distribute((platformTemplate, platformTemplate2) -> {
            if (platformTemplate != null) {
                platformTemplate.setLang(parameters);
            }
        }, false);
    }

    public void login(final Map<String, Object> parameters) {
        String rule = "platform";
        String api = "login";
        if (SingleClickUtils.isFastClick(rule, api)) {
            Flog.d(TAG, "violent click " + api);
            return;
        }
        Flog.i(TAG, api);
        // Login is refused with 10041 until the upgrade step reports completion; an exception
        // during distribution becomes 10042 with its message.
        if (AllinDataManager.getInstance().getUpgradeCompletedStatus()) {
            PlatformDistribution.getInstance().distribute((platformTemplate, platformTemplate2) -> {
                if (platformTemplate != null) {
                    platformTemplate.login(parameters);
                }
            }, e -> PlatformCallback.getInstance().loginCallback(10042, e.getMessage(), null));
        } else {
            PlatformCallback.getInstance().loginCallback(10041, "App update, please wait", null);
        }
    }

    public void pay(final Map<String, Object> parameters) {
        // Orders go through PayManager with the second template; only on success is that
        // template's pay called with the resulting PayModel, after the channel-call report.
        // PayManager errors pass their own code to payCallback, while a distribution exception
        // becomes 10016 prefixed with the class name.
        PlatformDistribution.getInstance().distribute((platformTemplate, platformTemplate2) -> {
            // 使用支付渠道模板下单
            PayManager.INS().pay(parameters, platformTemplate2, new ICallback<PayModel>() {
                @Override
                public void onSuccess(PayModel payModel) {
                    //统计渠道下单到调用渠道占比
                    PlatformReport.payReport("allin_sdk_pay_channel_call",null);
                    platformTemplate2.pay(payModel);
                }

                @Override
                public void onError(int code, String msg) {
                    PlatformCallback.getInstance().payCallback(code, msg, null, null);
                }
            });
        }, e -> {
            PlatformCallback.getInstance().payCallback(10016, "PlatformWrapperExternal:" + e.getMessage(), null, null);
            e.printStackTrace();
        });
    }

    /**
     * 更新角色数据，依次通知两个渠道模板，两者相同时只通知一次
     */
    public void updateRoleData(final Map<String, Object> parameters) {
        PlatformDistribution.getInstance().distribute((platformTemplate, platformTemplate1) -> {
            // A fresh data object is built on every call; with a null map it keeps its default
            // fields and skips the report, the store and the event, but is still passed to the
            // templates.
            AllinSDKGameData gameData = new AllinSDKGameData();
            if (parameters != null) {
                // Missing keys take fixed defaults: text fields "NULL", level, server and zone
                // "0", extension and update timing "". Values go through String.valueOf, so
                // {"roleId":42} gives roleId "42", roleName "NULL" and roleLevel "0", and an
                // explicit null value becomes "null".
                gameData.roleId = parameters.containsKey("roleId") ? String.valueOf(parameters.get("roleId")) : "NULL";
                gameData.roleName = parameters.containsKey("roleName") ? String.valueOf(parameters.get("roleName")) : "NULL";
                gameData.roleLevel = parameters.containsKey("level") ? String.valueOf(parameters.get("level")) : "0";
                gameData.serverId = parameters.containsKey("serverId") ? String.valueOf(parameters.get("serverId")) : "0";
                gameData.zoneId = parameters.containsKey("zoneId") ? String.valueOf(parameters.get("zoneId")) : "0";
                gameData.roleSex = parameters.containsKey("role_sex") ? String.valueOf(parameters.get("role_sex")) : "NULL";
                gameData.serverName = parameters.containsKey("serverName") ? String.valueOf(parameters.get("serverName")) : "NULL";
                gameData.rolePower = parameters.containsKey("role_power") ? String.valueOf(parameters.get("role_power")) : "NULL";
                gameData.extension = parameters.containsKey("extension") ? String.valueOf(parameters.get("extension")) : "";
                gameData.updateTiming = parameters.containsKey("update_timing") ? String.valueOf(parameters.get("update_timing")) : "";

                // Reported before storing; since absent server and zone ids already default to
                // "0", the emptiness checks in reportGameDetail only drop values passed as empty
                // strings.
                reportGameDetail(gameData);

                AllinDataManager.getInstance().updateGameData(gameData);

                //发出数据通知，供渠道对游戏数据实时监测
                KwaiEventBus.buildEvent().setTag("platform_role_update").putAll(parameters).post();
            }

            if (platformTemplate != null) {
                platformTemplate.updateRoleData(gameData);
            }

            // The identity check keeps one template that fills both slots from being notified
            // twice.
            if (platformTemplate1 != null && platformTemplate1 != platformTemplate) {
                platformTemplate1.updateRoleData(gameData);
            }
        }, false);
    }

    /**
     * 上报游戏服务器ID、游戏区域ID
     */
    private void reportGameDetail(AllinSDKGameData gameData) {
        if (gameData != null) {
            // Only non-empty server and zone ids are added, and the event is sent even if the map
            // stays empty.
            Map<String, Object> map = new HashMap<>();
            if (!TextUtils.isEmpty(gameData.serverId)) {
                map.put("game_server_id", gameData.serverId);
            }
            if (!TextUtils.isEmpty(gameData.zoneId)) {
                map.put("game_zone_id", gameData.zoneId);
            }
            AllinReport.report("allin_sdk_game_detail", map);
        }
    }

    /**
     * 进入游戏时更新角色数据并通知渠道模板
     */
    public void enterGame(final Map<String, Object> parameters) {
        PlatformDistribution.getInstance().distribute((platformTemplate, platformTemplate2) -> {
            // Same mapping as updateRoleData, except that rolePower defaults to "" and
            // updateTiming is always "0"; no game-detail report is sent here.
            AllinSDKGameData gameData = new AllinSDKGameData();
            if (parameters != null) {
                gameData.roleId = parameters.containsKey("roleId") ? String.valueOf(parameters.get("roleId")) : "NULL";
                gameData.roleName = parameters.containsKey("roleName") ? String.valueOf(parameters.get("roleName")) : "NULL";
                gameData.roleLevel = parameters.containsKey("level") ? String.valueOf(parameters.get("level")) : "0";
                gameData.serverId = parameters.containsKey("serverId") ? String.valueOf(parameters.get("serverId")) : "0";
                gameData.zoneId = parameters.containsKey("zoneId") ? String.valueOf(parameters.get("zoneId")) : "0";//无此项则默认为“0”
                gameData.roleSex = parameters.containsKey("role_sex") ? String.valueOf(parameters.get("role_sex")) : "NULL";
                gameData.serverName = parameters.containsKey("serverName") ? String.valueOf(parameters.get("serverName")) : "NULL";
                gameData.rolePower = parameters.containsKey("role_power") ? String.valueOf(parameters.get("role_power")) : "";//无此项则默认为“”
                gameData.extension = parameters.containsKey("extension") ? String.valueOf(parameters.get("extension")) : "";
                gameData.updateTiming = "0";

                AllinDataManager.getInstance().updateGameData(gameData);
                //发出数据通知，供渠道对游戏数据实时监测
                KwaiEventBus.buildEvent().setTag("platform_enter_game").putAll(parameters).post();
            }

            if (platformTemplate != null) {
                platformTemplate.enterGame(gameData);
            }

            if (platformTemplate2 != null && platformTemplate2 != platformTemplate) {
                platformTemplate2.enterGame(gameData);
            }
        }, false);
    }

    public void exit(final Map<String, Object> parameters) {
        // The call is reported before distribution, and the show event only after both templates
        // have run.
        PlatformReport.report("allin_sdk_exitapp_call", null);
        PlatformDistribution.getInstance().distribute((platformTemplate, platformTemplate2) -> {
            // Each template's exit() runs first and its showAllinExitDialog is read afterwards,
            // because PlatformTemplate.exit sets that flag. Example: the first template shows the
            // built-in view and a separate second one does not, so exitType is "allin"; if neither
            // sets it, exitType is "channel".
            boolean showAllinView = false;
            if (platformTemplate != null) {
                platformTemplate.exit();
                showAllinView = platformTemplate.showAllinExitDialog;
            }

            // When the templates differ, both exit, and either one's flag counts for exitType.
            if (platformTemplate2 != null && platformTemplate2 != platformTemplate) {
                platformTemplate2.exit();
                showAllinView |= platformTemplate2.showAllinExitDialog;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("exitType", showAllinView ? "allin" : "channel");
            PlatformReport.report("allin_sdk_exitapp_show", map);
        }, false);
    }

    public void logout(final Map<String, Object> parameters) {
        String rule = "platform";
        String api = "logout";
        if (SingleClickUtils.isFastClick(rule, api)) {
            Flog.d(TAG, "violent click " + api);
            return;
        }
        Flog.i(TAG, api);
        // Logout is reported only after the fast-click filter, so rejected repeats are neither
        // reported nor forwarded, and only the first template logs out.
        PlatformReport.reportCallLogout();
        PlatformDistribution.getInstance().distribute((platformTemplate, platformTemplate2) -> {
            if (platformTemplate != null) {
                platformTemplate.logout();
            }
        }, false);
    }

    public void openUserCenter(final Map<String, Object> parameters) {
        String rule = "platform";
        String api = "openUserCenter";
        if (SingleClickUtils.isFastClick(rule, api)) {
            Flog.d(TAG, "violent click " + api);
            return;
        }
        Flog.i(TAG, api);
        // Only the first template opens the user center, and it receives the parameter map
        // unchanged.
        PlatformDistribution.getInstance().distribute((platformTemplate, platformTemplate2) -> {
            if (platformTemplate != null) {
                platformTemplate.openUserCenter(parameters);
            }
        }, false);
    }

}
