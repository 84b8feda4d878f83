/*
 * Sets up the SDK's shared base services and supplies the default headers and cookies sent with
 * its HTTP requests. A host calls attachBaseContext first, which stores the context, moves old
 * SharedPreferences files into MMKV and starts logging in the main process. A later onAppCreate
 * registers lifecycle and network listeners and configures KwaiHttp. All of these read the stored
 * context, so the order matters. The static header helpers read live user, device and environment
 * data on each call, so every request carries current values.
 */
package com.teltatra.sdk.allin.core.allin;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttpConfig;
import com.teltatra.sdk.allin.base.allinbase.utils.MD5Util;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.NetworkState.NetworkStateManager;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;
import com.teltatra.sdk.allin.core.AllinSDKInternal;
import com.teltatra.sdk.allin.core.allin.config.HttpConfigCollector;
import com.teltatra.sdk.allin.core.allin.config.PluginConfigCollector;
import com.teltatra.sdk.allin.core.allin.log.AllinLogManager;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.utils.AppUtils;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AllinBaseManager {
    private static final String TAG = "AllinBaseManager";

    private Context context;


    /**
     * The JVM creates the single instance when getInstance first touches this holder class, so no
     * explicit locking is needed.
     */
    private static class Holder {
        private static AllinBaseManager INS = new AllinBaseManager();
    }

    public static AllinBaseManager getInstance() {
        return Holder.INS;
    }

    private AllinBaseManager() {

    }

    /**
     * The context must be stored before initMMKV and before the getApplication call below, since
     * both rely on it. Log setup runs on a worker thread and is skipped in any secondary process.
     */
    public void attachBaseContext(Context context) {
        this.context = context;
        initMMKV(context);
        if (AppUtils.isMainProcess(getApplication())) {
            ThreadUtil.execute(() -> AllinLogManager.getInstance().initLog());
        }

    }

    /**
     * The parameter is ignored; every step uses the context saved by attachBaseContext, so that
     * method must have run first.
     */
    public void onAppCreate(Context context) {
        initLifeCycle();
        initNetWorkState();
        initKwaiHttp();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns null only when no context has been attached; otherwise it returns the context itself
     * if it is an Application, or the one it reaches through getApplicationContext.
     */
    public Application getApplication() {
        if (context instanceof Application) {
            return (Application) context;
        }
        if (context != null && context.getApplicationContext() != null) {
            return (Application) context.getApplicationContext();
        }
        return null;
    }

    /**
     * getExternalFilesDir may return null when external storage is unavailable; the resulting
     * exception is caught and "" is returned, as it is when no context is set.
     */
    public String getAllinRootDir() {
        try {
            if (context != null) {
                return context.getExternalFilesDir(null).getAbsolutePath() + "/.AllInSdk";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void initMMKV(Context context) {
        MMKVUtils.initializeMMKV(context);
        migrateToMMKV(context);
    }

    // Imports the legacy SharedPreferences files into MMKV
    private void migrateToMMKV(Context context) {
        String[] spList = {"all_config_channel", "all_in_teltatra_sdk", "privacy_config",
                "allin_teltatra_account_history", "tourists", "gateway_sp_cache", "sp_quick_jump_photos", "open_id",
                "allin_device_info"};
        // Each file is imported on its own, so a failure on one is logged and the rest are still
        // migrated.
        for (String sp : spList
        ) {
            try {
                MMKVUtils.importFromSharedPreferences(sp, context.getSharedPreferences(sp, Context.MODE_PRIVATE));
            } catch (Exception e) {
                Flog.e(TAG, "migrateToMMKV, e.message: " + e.getMessage());
            }
        }
    }

    /**
     * Registration happens only when the attached context is itself an Application; any other kind
     * of context leaves lifecycle tracking unregistered.
     */
    public void initLifeCycle() {
        if (context instanceof Application) {
            ActivityLifeCycleManager.ins().register((Application) context);
        }
    }

    private void initNetWorkState() {
        NetworkStateManager.getInstance().registerNetworkStateReceiver(context);
    }


    private void initKwaiHttp() {
        // Interceptors and DNS come from the plugin config collector, while the three timeouts are
        // fixed at 10 in whatever unit KwaiHttpConfig uses.
        HttpConfigCollector httpConfigCollector = PluginConfigCollector.getHttpConfigCollector();
        KwaiHttpConfig kwaiHttpConfig = new KwaiHttpConfig.Builder()
                .setAppInterceptors(httpConfigCollector.gatherAppInterceptors())
                .setNetworkInteceptors(httpConfigCollector.gatherNetworkInterceptors())
                .setDns(httpConfigCollector.gatherDns())
                .setCallTimeout(10)
                .setConnectTimeOut(10)
                .setReadTimeOut(10)
                .setKwaiHttpParamsProxy(new KwaiHttpConfig.KwaiHttpParamsProxy() {
                    @Override
                    public HashMap<String, String> getDefaultCookies() {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("did", AllinSystemUtils.getDeviceID());
                        hashMap.put("app_id", AllinDataManager.getInstance().getAppId());
                        hashMap.put("language", AllinBaseManager.getLanguage());
                        String sdkUserId = AllinDataManager.getInstance().getUserData().getSdkUserId();
                        if (!TextUtils.isEmpty(sdkUserId)) {
                            hashMap.put("game_id", sdkUserId);
                        }
                        String sdkToken = AllinDataManager.getInstance().getUserData().getSdkToken();
                        if (!TextUtils.isEmpty(sdkToken)) {
                            hashMap.put("game_token", sdkToken);
                        }
                        return hashMap;
                    }

                    @Override
                    public HashMap<String, String> getDefaultHeaders() {
                        return AllinBaseManager.getDefaultHeaders();
                    }
                })
                .build();
        KwaiHttp.ins().init(kwaiHttpConfig);
    }


    /**
     * Unlike the cookies, game-id and game-token are always put here, even when empty. The publish
     * market value fills package-channel, channel-id and distribution-channels alike.
     */
    public static HashMap<String, String> getDefaultHeaders() {
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("app-id", AllinDataManager.getInstance().getAppId());
        headerMap.put("game-id", AllinDataManager.getInstance().getUserData().getSdkUserId());
        headerMap.put("game-token", AllinDataManager.getInstance().getUserData().getSdkToken());
        headerMap.put("device-id", AllinSystemUtils.getDeviceID());
        // OAID and IMEI are sent only as MD5 digests, and only when present.
        String oaid = AllinSystemUtils.getOaid();
        if (!TextUtils.isEmpty(oaid)) {
            headerMap.put("device-oaid", MD5Util.getMd5Digest(oaid));
        }
        if (!TextUtils.isEmpty(AllinSystemUtils.getIMEI())) {
            headerMap.put("device-imei", MD5Util.getMd5Digest(AllinSystemUtils.getIMEI()));
        }
        headerMap.put("device-type", AllinSystemUtils.getDeviceType());
        // Device name, model and ROM are URL-encoded, so spaces become '+' and non-ASCII
        // characters become %XX escapes. For example, "Mi 11" is sent as "Mi+11".
        headerMap.put("device-name", encodeUTF_8(AllinSystemUtils.getDeviceName()));
        headerMap.put("os", "android");
        headerMap.put("os-version", AllinSystemUtils.getSystemVersion());
        headerMap.put("os-version-code", String.valueOf(Build.VERSION.SDK_INT));
        headerMap.put("device-model", encodeUTF_8(AllinSystemUtils.getDeviceModel()));
        headerMap.put("device-rom", encodeUTF_8(AllinSystemUtils.getDeviceRom()));
        String netWorkType = AllinSystemUtils.getNetWorkType();
        if (!TextUtils.isEmpty(netWorkType)) {
            headerMap.put("network-type", netWorkType);
        }
        headerMap.put("sdk-version", AllinSDKInternal.getInstance().getPluginVersion());
        headerMap.put("app-version", AllinSystemUtils.getPackageVersion()[0]);// 版本名
        headerMap.put("app-version-code", AllinSystemUtils.getPackageVersion()[1]);// 版本号
        headerMap.put("package", AllinSystemUtils.getPackageName());
        headerMap.put("channel", AllinDataManager.getInstance().getChannel());
        headerMap.put("package-channel", AllinDataManager.getInstance().getPublishAppMarket());
        headerMap.put("user-agent", "game-cloud-sdk");
        headerMap.put("context-app-id", AllinDataManager.getInstance().getAppId());
        headerMap.put("af_id", AllinSystemUtils.getAfId());
        headerMap.put("locale", getLocation());
        headerMap.put("sdk-name", "Allin");
        headerMap.put("channel-id", AllinDataManager.getInstance().getPublishAppMarket());
        headerMap.put("distribution-channels", AllinDataManager.getInstance().getPublishAppMarket());
        headerMap.put("Accept-Language", getLanguage());
        headerMap.put("app-language", getAppLanguage());
        headerMap.put("test-id", AllinDataManager.getInstance().getTestId());

        // trace-context is added only when getLaneId returns a non-empty value, which happens only
        // in staging or prt.
        String laneId = getLaneId();
        if (!TextUtils.isEmpty(laneId)) {
            headerMap.put("trace-context", laneId);
        }
        return headerMap;
    }

    /**
     * Any Throwable, including the NullPointerException that URLEncoder throws for a null src, is
     * logged and turned into "".
     */
    private static String encodeUTF_8(String src) {
        try {
            return URLEncoder.encode(src, "UTF-8");
        } catch (Throwable e) {
            Flog.d(TAG, "encode exception e:" + e.getMessage());
        }
        return "";
    }

    /**
     * The lane id is stored under the game-config MMKV file and wrapped as JSON. A stored "lane-7"
     * yields {"laneId":"lane-7"}, while an empty value or any other environment yields "".
     */
    private static String getLaneId() {
        String currentEnv = AllinHostConstant.getINS().getCurrentEnv();
        if ("staging".equals(currentEnv) || "prt".equals(currentEnv)) {
            String laneId = MMKVUtils.getString("allin_sdk_game_config", "allin_sdk_lane_id", "");
            if (TextUtils.isEmpty(laneId)) {
                return "";
            }
            JSONObject laneObject = new JSONObject();
            try {
                laneObject.put("laneId", laneId);
                return laneObject.toString();
            } catch (JSONException e) {
                return "";
            }
        } else {
            return "";
        }

    }

    /**
     * Outside the oversea environment, this returns "zh-CN" whatever the device settings are. The
     * false flag is passed as it stands to getAcceptLanguage.
     */
    private static String getLanguage() {
        if (!AllinDataManager.getInstance().isOverseaEnv()) {
            return "zh-CN";
        }
        return AllinSystemUtils.getAcceptLanguage(false);
    }

    /**
     * Outside the oversea environment this is fixed to "zh"; otherwise it returns the app language
     * reported by LanguageUtil.
     */
    private static String getAppLanguage() {
        if (!AllinDataManager.getInstance().isOverseaEnv()) {
            return "zh";
        }
        return LanguageUtil.getAppLanguage();
    }

    /**
     * Fills the locale header: "zh-CN" outside the oversea environment, otherwise the location
     * string from AllinSystemUtils.
     */
    private static String getLocation() {
        if (!AllinDataManager.getInstance().isOverseaEnv()) {
            return "zh-CN";
        }
        return AllinSystemUtils.getLocationStr();
    }


}
