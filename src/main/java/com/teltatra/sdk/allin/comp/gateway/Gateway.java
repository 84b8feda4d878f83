/*
 * Connects a gateway plugin to the common component layer and passes its results back to callers.
 * init builds a GatewayConfig from the host, app id, package version name, CDN host and channel,
 * and registers a listener that supplies values to the plugin by key when asked. Most public entry
 * points take a parameter map, drop rapid repeat calls, check zoneId where one is needed, and call
 * GatewayManager. They report the listener outcome through CommonCompCallback or
 * BaseWrapperManager.wrapperCallback, with code 1 on success or the plugin's code on failure. The
 * one shared instance lives in sInstance.
 */
package com.teltatra.sdk.allin.comp.gateway;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.interfaces.SingleClickUtils;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.common_comp.CommonCompCallback;
import com.teltatra.sdk.allin.common_comp.CommonCompTemplate;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.option.ConfigTask;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.monitor.Monitorable;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.plugin.gateway.GatewayConfig;
import com.teltatra.sdk.allin.plugin.gateway.GatewayManager;
import com.teltatra.sdk.allin.plugin.gateway.listener.GatewayResultListener;
import com.teltatra.sdk.allin.plugin.gateway.listener.GetRoleListListener;
import com.teltatra.sdk.allin.plugin.gateway.listener.IDynamicParameterListener;
import com.teltatra.sdk.allin.plugin.gateway.listener.ServerListListener;
import com.teltatra.sdk.allin.plugin.gateway.listener.ZoneListener;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Monitorable
public class Gateway extends CommonCompTemplate {

    private final static String TAG = "GameGateway";
    /**
     * Created eagerly when the class loads, and handed out by getInstance, so every caller works
     * with this same object.
     */
    private static final Gateway sInstance = new Gateway();
    /**
     * Used by getGatewayCdnHost when no cdn_gm_domain option is set and the environment is not
     * oversea; it is not final, so code elsewhere can replace it before init runs.
     */
    public static String HOST_DEFAULT_CDN_ONLINE = "https://cdn-online.example/bs2/image-easydata";
    public static final String HOST_OVERSEA_DEFAULT_CDN_ONLINE = "https://cdn-oversea.example/bs2/oversea-game-cloud";
    public static Gateway getInstance() {
        return sInstance;
    }

    @Override
    public String getName() {
        return "gateway";
    }

    @Override
    public String getVersion() {
        return "3.6.0";
    }

    /**
     * Calls super.init first, then configures the plugin; the CDN host and version name are read
     * once here, so option changes made after init do not reach the config.
     */
    @Override
    public void init() {
        super.init();
        Context context = AllinBaseManager.getInstance().getContext();
        GatewayConfig config = new GatewayConfig();
        config.setHost(AllinHostConstant.getINS().getHost())
                .setAppId(AllinDataManager.getInstance().getAppId())
                .setAppVersion(getVersionName(context))
                .setCdnHost(getGatewayCdnHost())
                .setChannel(AllinDataManager.getInstance().getChannel());
        // The plugin asks for values by key string, and each value is read at the moment of the
        // request, so the user id and token reflect the current user data rather than data
        // captured at init; any unrecognised key returns null.
        GatewayManager.getIns().init(context, config, new IDynamicParameterListener() {
            @Override
            public Object getParams(String key) {
                // The page size is parsed again from the option JSON on every request rather than
                // cached.
                if (key.equals("getServerListPageSize")) {
                    return getServerListPageSize();
                } else if (key.equals("getGameId")) {
                    return AllinDataManager.getInstance().getUserData().getSdkUserId();
                } else if (key.equals("getGameToken")) {
                    return AllinDataManager.getInstance().getUserData().getSdkToken();
                } else if (key.equals("getGameHost")) {
                    return AllinHostConstant.getINS().getHostGame();
                }
                return null;
            }
        });
    }

    /**
     * 获取游戏网关的 cdn域名
     */
    private String getGatewayCdnHost() {
        String realDomain = null;
        // 从 option 中获取网关域名
        Object tempConfig = ConfigTask.getConfigByKey("cdn_gm_domain");
        // A non-string option, such as a number, is turned into text with String.valueOf; an empty
        // string fails the isEmpty check below and falls back to the default host.
        if (tempConfig instanceof String) {
            realDomain = (String) tempConfig;
        } else if (tempConfig != null) {
            realDomain = String.valueOf(tempConfig);
        }
        if (!TextUtils.isEmpty(realDomain)) {
            return realDomain;
        }
        // 默认值
        return AllinDataManager.getInstance().isOverseaEnv() ? HOST_OVERSEA_DEFAULT_CDN_ONLINE : HOST_DEFAULT_CDN_ONLINE;
    }

    // ------------------------------     对外接口     ------------------------------------------

    @Override
    public void attachBaseContext(Context context, String compId) {

    }

    /**
     * 获取大区列表
     */
    public void getGameZone(Map<String, Object> map) {
        // The fast-click guard is keyed by "commonComp" plus the method name, so each entry point
        // is throttled on its own; a call dropped here produces no callback at all.
        if (SingleClickUtils.isFastClick("commonComp", "getGameZone")) {
            Flog.d(TAG, "violent click getGameZone");
            return;
        }
        Flog.i(TAG, "getGameZone");
        GatewayManager.getIns().getGameZone(new ZoneListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // Success is always reported with code 1 and the plugin's JSON unchanged.
                CommonCompCallback.getGameZoneCallback(1, "Get GameZone success", result);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                CommonCompCallback.getGameZoneCallback(errCode, errMsg, null);
            }
        });
    }

    /**
     * 获取大区的服务器列表
     */
    public void getServerList(Map<String, Object> map) {
        if (SingleClickUtils.isFastClick("commonComp", "getServerList")) {
            Flog.d(TAG, "violent click getServerList");
            return;
        }
        Flog.i(TAG, "getServerList");
        // zoneId may arrive as a number or a string, so it is parsed from its text form: Integer 3
        // becomes "3" and then 3L, while "abc" throws NumberFormatException and is reported below.
        Object zoneIdObject = map.get("zoneId");
        // A missing zoneId and an unparsable one share code 20026 and differ only in the message.
        if (zoneIdObject == null) {
            CommonCompCallback.getServerListCallback(
                    20026, "parameter zoneId is null", null);
            return;
        }
        long zoneId;
        try {
            zoneId = Long.parseLong(String.valueOf(zoneIdObject));
        } catch (Exception e) {
            CommonCompCallback.getServerListCallback(
                    20026, "zoneId is error:" + e.getMessage(), null);
            return;
        }

        GatewayManager.getIns().getServerList(zoneId, new ServerListListener() {
            @Override
            public void onSuccess(JSONObject result) {
                CommonCompCallback.getServerListCallback(1, "Get serverList success", result);
            }

            @Override
            public void onFail(int errCode, String errMsg, JSONObject jsonObject) {
                // Unlike the zone failure path, this forwards the plugin's JSON object on failure
                // instead of null.
                CommonCompCallback.getServerListCallback(errCode, errMsg, jsonObject);
            }
        });
    }

    /**
     * 获取所有区服信息
     */
    public void getAllZoneList(Map<String, Object> map) {
        if (SingleClickUtils.isFastClick("commonComp", "getAllZoneList")) {
            Flog.d(TAG, "violent click getAllZoneList");
            return;
        }
        Flog.i(TAG, "getAllZoneList");
        GatewayManager.getIns().getAllZoneList(new GatewayResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                onGetAllZoneListCallback(1, "getAllZoneList success", result);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                onGetAllZoneListCallback(errCode, errMsg, null);
            }
        });
    }

    /**
     * Routes through wrapperCallback with module "commonComp" and the method name
     * "getAllZoneList", which is how the result is matched to the caller's request.
     */
    private void onGetAllZoneListCallback(int code, String msg, JSONObject data) {
        BaseWrapperManager.getInstance().wrapperCallback("commonComp",
                "getAllZoneList",
                code,
                msg,
                data);
    }

    /**
     * 根据大区ID获取大区下所有区服列表
     */
    public void getAllServerList(Map<String, Object> map) {
        if (SingleClickUtils.isFastClick("commonComp", "getAllServerList")) {
            Flog.d(TAG, "violent click getAllServerList");
            return;
        }
        Flog.i(TAG, "getAllServerList");
        // Same zoneId checks and 20026 code as getServerList, but errors go through
        // wrapperCallback rather than CommonCompCallback.
        Object zoneIdObject = map.get("zoneId");
        if (zoneIdObject == null) {
            onGetAllServerListCallback(
                    20026, "parameter zoneId is null", null);
            return;
        }
        long zoneId;
        try {
            zoneId = Long.parseLong(String.valueOf(zoneIdObject));
        } catch (Exception e) {
            onGetAllServerListCallback(
                    20026, "zoneId is error:" + e.getMessage(), null);
            return;
        }

        GatewayManager.getIns().getAllServerList(zoneId, new GatewayResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                onGetAllServerListCallback(1, "getAllServerList success", result);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                onGetAllServerListCallback(errCode, errMsg, null);
            }
        });
    }

    /**
     * Same shape as onGetAllZoneListCallback, keyed by "getAllServerList".
     */
    private void onGetAllServerListCallback(int code, String msg, JSONObject data) {
        BaseWrapperManager.getInstance().wrapperCallback("commonComp",
                "getAllServerList",
                code,
                msg,
                data);
    }

    /**
     * 获取该游戏的所有大区
     */
    public void getEntireZoneList(Map<String, Object> map) {
        if (SingleClickUtils.isFastClick("commonComp", "getEntireZoneList")) {
            Flog.d(TAG, "violent click getEntireZoneList");
            return;
        }
        Flog.i(TAG, "getEntireZoneList");
        GatewayManager.getIns().getEntireZoneList(new GatewayResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                onGetEntireZoneListCallback(1, "getEntireZoneList success", result);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                onGetEntireZoneListCallback(errCode, errMsg, null);
            }
        });
    }

    /**
     * Same shape again, keyed by "getEntireZoneList".
     */
    private void onGetEntireZoneListCallback(int code, String msg, JSONObject data) {
        BaseWrapperManager.getInstance().wrapperCallback("commonComp",
                "getEntireZoneList",
                code,
                msg,
                data);
    }

    /**
     * 获取服务器列表的pageSize
     */
    public static int getServerListPageSize() {
        // Returns 0 when the option JSON is empty or unparsable, or when it lacks the key, because
        // optInt defaults to 0; optInt also coerces numeric strings, so
        // {"game_server_page_size":"20"} yields 20.
        int pageSize = 0;
        String allinOption = AllinDataManager.getInstance().getAllinOptionJSON();
        if (!TextUtils.isEmpty(allinOption)) {
            try {
                JSONObject jsonObject = new JSONObject(allinOption);
                pageSize = jsonObject.optInt("game_server_page_size");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Flog.d(TAG, "pageSize:" + pageSize);
        return pageSize;
    }

    /**
     * String.valueOf turns a null versionName into the text "null"; a missing package is rethrown
     * unchecked, which makes init throw.
     */
    private String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName;
        try {
            versionName = String.valueOf(packageManager.getPackageInfo(
                    context.getPackageName(), 0).versionName);
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The parameter map is passed to the plugin unchanged, with no local validation.
     */
    public void getRoleList(Map<String, Object> map){
        if (SingleClickUtils.isFastClick("commonComp", "getRoleList")) {
            Flog.d(TAG, "violent click getRoleList");
            return;
        }
        Flog.i(TAG, "getRoleList");
        GatewayManager.getIns().getRoleList(map, new GetRoleListListener() {
            @Override
            public void onResult(JSONObject result) {
                //数据结构：{
                // "data":[]
                // "result":1
                // "error_msg":"error reason"
                // }
                int resultCode = result.optInt("result");
                String resultMsg = result.optString("error_msg");
                JSONArray json = result.optJSONArray("data");
                JSONObject resultData = new JSONObject();
                try {
                    // A missing or non-array data field becomes an empty array, so callers always
                    // receive a roleList key, for example {"result":1,"data":[a]} becomes code 1
                    // with {"roleList":[a]}.
                    if (json == null) {
                        json = new JSONArray();
                    }
                    resultData.put("roleList", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                BaseWrapperManager.getInstance().wrapperCallback("commonComp",
                        "getRoleList",
                        resultCode,
                        resultMsg,
                        resultData);
            }
        });
    }

    /**
     * Has no fast-click guard, so every call reaches the plugin; success is reported as code 1
     * with message "success" and the plugin JSON.
     */
    public void queryGameServerInfo(Map<String, Object> map){
        Flog.i(TAG, "queryGameServerInfo");
        GatewayManager.getIns().queryGameServerInfo(new GatewayResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                BaseWrapperManager.getInstance().wrapperCallback("commonComp",
                        "queryGameServerInfo",
                        1,
                        "success",
                        result);
            }
            // On failure the plugin's code and message are passed through with null data.
            @Override
            public void onFail(int errCode, String errMsg) {
                BaseWrapperManager.getInstance().wrapperCallback("commonComp",
                        "queryGameServerInfo",
                        errCode,
                        errMsg,
                        null);
            }
        });
    }

    /**
     * Same pattern as queryGameServerInfo, keyed by "queryGameAccountInfo" and likewise without a
     * fast-click guard.
     */
    public void queryGameAccountInfo(Map<String, Object> map){
        Flog.i(TAG, "queryGameAccountInfo");
        GatewayManager.getIns().queryGameAccountInfo(new GatewayResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                BaseWrapperManager.getInstance().wrapperCallback("commonComp",
                        "queryGameAccountInfo",
                        1,
                        "success",
                        result);
            }
            // On failure the plugin's code and message are passed through with null data.
            @Override
            public void onFail(int errCode, String errMsg) {
                BaseWrapperManager.getInstance().wrapperCallback("commonComp",
                        "queryGameAccountInfo",
                        errCode,
                        errMsg,
                        null);
            }
        });
    }
}
