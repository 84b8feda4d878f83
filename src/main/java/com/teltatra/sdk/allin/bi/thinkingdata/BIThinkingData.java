/*
 * Forwards the SDK's tracking events to the ThinkingData analytics SDK as a singleton
 * TrackingTemplate plugin. onAppCreate subscribes to bus events and, outside the main process,
 * marks the plugin as inited so that init does nothing. Otherwise init hooks activity creation to
 * capture the launch intent, loads the event blacklist from cache and server, and builds the
 * ThinkingData instance with encryption, super properties and auto-tracking. doTrack renames and
 * reshapes events before handing them to that instance. Login, logout, role-update and purchase
 * bus events update the user identity and super properties, or emit a purchase event. The static
 * instance, startReason and serverBlackList fields are shared by these paths.
 */
package com.teltatra.sdk.allin.bi.thinkingdata;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;
import cn.thinkingdata.android.encrypt.TDSecreteKey;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleListenerImpl;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.base.allinbase.report.SessionManager;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.Gson;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.reflect.TypeToken;
import com.teltatra.sdk.allin.base.allinbase.utils.FormatUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.IPUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.bi.thinkingdata.request.BlackListRequest;
import com.teltatra.sdk.allin.bi.thinkingdata.response.BlackListResponse;
import com.teltatra.sdk.allin.core.AllinSDKInternal;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.data.AllinSDKGameData;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.core.utils.AppUtils;
import com.teltatra.sdk.allin.core.wrapper.track.TraceIdManager;
import com.teltatra.sdk.allin.core.wrapper.track.TrackingConstants;
import com.teltatra.sdk.allin.core.wrapper.track.TrackingTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained through getInstance, which returns the single object held by Holder.
 */
public class BIThinkingData extends TrackingTemplate {
    public static final String TAG = "ThinkingData";
    /**
     * Chosen from the environment flag when the singleton is constructed. onGlobalOptionsReceived
     * may replace it, but only initThinkingData reads it, when it builds the config.
     */
    private String mServerUrl = AllinDataManager.getInstance().isOverseaEnv() ? URL_OVERSEA : URL_MAINLAND;
    /**
     * Public key handed to the ThinkingData encryption settings in initThinkingData, together with
     * key version 1.
     */
    public static final String PUBLIC_KEY =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCykw/GpVJ7Um+Vg/MASJg9IHM2MWlF5rM0R+2ENIAeoNTq7VFWyav00rBkts5nB/A1uQgpxqC+pBCPBLPvR8lqN/A0zTcnrkU9zfKQYUZLjg5RIYUQlCmoolxzcJAWmRp01+zDUdVEvqWM6C3VXq4XJM9mkPT1Fa2/n1V6JJyq5QIDAQAB";
    /**
     * Makes setAutoTrack run its body at most once per process, even if it is reached again.
     */
    private static boolean hasSetAutoTrack;
    /**
     * Local IPv6 address, looked up on the first tracked event and reused afterwards. An empty
     * lookup result means the lookup is tried again on the next event.
     */
    private static String sIpv6;

    /**
     * Launch URL and intent extras of the first activity created after init, nested under
     * #start_reason in the automatic app-start event. Stays null when that intent carried neither
     * a URL nor extras.
     */
    private static JSONObject startReason;

    /**
     * Set by init, or by onAppCreate in a non-main process. Once it is true, init returns early,
     * so the SDK instance is built at most once.
     */
    private final AtomicBoolean mInited = new AtomicBoolean(false);

    private static final String URL_MAINLAND = "https://ta-api.example";
    private static final String URL_OVERSEA = "https://ta-api-intl.example/";

    private static final String KV_FILE_CHANNEL_CONFIG = "all_config_channel";

    /**
     * Counts blacklist retries. onFailure schedules another request only while this is below 5.
     */
    private int retryTimesForBlackList;
    /**
     * Filled from the cache on a worker thread and replaced from the HTTP callback; getBlackList
     * hands out a copy of this list.
     */
    private static final List<String> serverBlackList = new ArrayList<>();
    /**
     * Limits start-reason capture to the first activity onCreate seen by the listener.
     */
    private static boolean hasCapturedStartReason;
    /**
     * ThinkingData project id, read from the ta_app_id property. An empty value stops both
     * initThinkingData and setAutoTrack.
     */
    private static String appId = "";
    /**
     * Created in initThinkingData. It stays null if the app id or URL is empty, and then doTrack
     * and the login, logout and role handlers only log.
     */
    private static ThinkingAnalyticsSDK instance;

    /**
     * Maps framework event names to the names sent to ThinkingData; for example, doTrack sends
     * purchase as allin_sdk_dspsdk_purchase. Names not in the map pass through unchanged.
     */
    private Map<String, String> eventMap = new HashMap<String, String>() {{
        put("SDK_int", "allin_sdk_dspsdk_init");
        put("activation", "allin_sdk_dspsdk_activation");
        put("register", "allin_sdk_dspsdk_register");
        put("purchase", "allin_sdk_dspsdk_purchase");
        put("ad_impression", "allin_sdk_ad_impression");
    }};

    public static BIThinkingData getInstance() {
        return Holder.INS;
    }

    @Override
    public void onAppCreate(Context context) {
        super.onAppCreate(context);
        // The main-process check needs an Application context. Any other context leaves mInited
        // false, so init still proceeds.
        if (context instanceof Application) {
            if (!AppUtils.isMainProcess((Application) context)) {
                Flog.d(getTag(), " not in main process, it won't be inited");
                // Marking the plugin as inited here turns every later init call into a no-op, so
                // secondary processes never create a ThinkingData instance.
                mInited.set(true);
            }
        } else {
            Flog.e(getTag(), "context is not instance of Application");
        }
        // Bus handlers are registered in every process and before init. Those that touch the
        // ThinkingData instance check it for null, so their events arriving before init are logged
        // and dropped.
        registerEvents();
    }

    @Override
    public void init() {
        super.init();
        if (mInited.get()) {
            Flog.d(getTag(), " already inited, cannot init again");
            return;
        }
        mInited.set(true);
        // The activity listener and the blacklist load are started before the SDK is built. The
        // blacklist runs asynchronously, so initThinkingData does not wait for it.
        registerLifecycleCallbacks();
        initBlackList();
        initThinkingData();
    }

    @Override
    public void attachBaseContext(Application application, Context base, String pluginConfig) {

    }

    /**
     * Builds a purchase event from the pay_result JSON in the bus data and sends it through
     * Reporter rather than straight to ThinkingData. A missing pay_result yields null and stops
     * here. A failed cast or null data leaves payInfo as the empty object created above, so a
     * purchase with price 0 and empty fields is reported.
     */
    private void onReceivePayResult(Map<String, Object> data) {
        JSONObject payInfo = new JSONObject();
        try {
            payInfo = (JSONObject) data.get("pay_result");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (payInfo == null) {
            return;
        }
        // The price string fills both value and purchase_price, and defaults to "0" when absent.
        String price = payInfo.optString("price", "0");
        Map<String, Object> reportData = new HashMap<>();
        reportData.put("currency", payInfo.optString("currencyType"));
        reportData.put("value", price);
        reportData.put("purchase_price", price);
        reportData.put("item_id", payInfo.optString("productId"));
        reportData.put("item_name", payInfo.optString("productName"));
        // The transaction id comes from the pay trace id, not from the pay result itself.
        reportData.put("transaction_id", TraceIdManager.getInstance().getPayTraceId());
        reportInternal("allin_sdk_dspsdk_purchase", reportData);
    }

    /**
     * Tags the event with this plugin's name and version and the thinkingdata id, instead of
     * calling doTrack directly.
     */
    private void reportInternal(String eventName, Map<String, Object> dataDetail) {
        Reporter.reportBySDKId(getTrackingName(), getTrackingVersion(), "thinkingdata",
            eventName, dataDetail);
    }

    @Override
    public String getTrackingName() {
        return "bi-thinkingdata";
    }

    @Override
    protected void doTrack(String eventName, Map<String, Object> dataDetail) {
        if (instance != null) {
            // Names are mapped first and then hyphens become underscores. For example, SDK_int
            // becomes allin_sdk_dspsdk_init, and an unmapped "ad-click" becomes "ad_click".
            if (eventMap.containsKey(eventName)) {
                eventName = String.valueOf(eventMap.get(eventName));
            }
            if (eventName != null) {
                eventName = eventName.replace("-", "_");
            }
            JSONObject properties = new JSONObject();
            // The map is converted to a Bundle before being copied into JSON, and hyphens in keys
            // are also replaced, so "order-id" is sent as "order_id".
            Bundle dataBundle = FormatUtil.transferMap2Bundle(dataDetail);
            Set<String> dataKeys = dataBundle.keySet();
            try {
                for (String key : dataKeys) {
                    String newKey = key.replace("-", "_");
                    properties.put(newKey, dataBundle.get(key));
                }
                if (TextUtils.isEmpty(sIpv6)) {
                    Flog.d(TAG, "getLocalIpV6");
                    sIpv6 = IPUtil.getLocalIpV6();
                }
                // Every event carries network_ipv6. A JSONException anywhere in this block leaves
                // the properties partly filled, but the event is still tracked below.
                properties.put("network_ipv6", sIpv6);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            instance.track(eventName, properties);
        } else {
            Flog.e(TAG, "report failed, TA instance is null");
        }
    }

    @Override
    public String getTrackingVersion() {
        return "3.6.1";
    }

    @Override
    public boolean isValidEvent(String eventName, Map<String, Object> dataDetail) {
        // Rejects empty names and names with any of five prefixes. For example,
        // allin_sdk_network_request is filtered out, while allin_sdk_dspsdk_init passes.
        return !TextUtils.isEmpty(eventName)
            && !eventName.startsWith("%2F")
            && !eventName.startsWith("allin_sdk_network_")
            && !eventName.startsWith("allin_sdk_crash_")
            && !eventName.startsWith("allin_sdk_performance_")
            && !eventName.startsWith("allin_sdk_error_");
    }

    @Override
    public List<String> getBlackList() {
        // The copy is taken under the same lock the cache and server loaders use, so callers get a
        // snapshot that later updates cannot change.
        synchronized (serverBlackList) {
            return new ArrayList<>(serverBlackList);
        }
    }

    private void registerLifecycleCallbacks() {
        // The listener stays registered, but the static flag below limits the work to its first
        // onCreate.
        ActivityLifeCycleManager.ins().addActivityLifeCycleListener(new ActivityLifeCycleListenerImpl() {
            @Override
            public void onCreate(Activity activity, Bundle savedInstanceState) {
                super.onCreate(activity, savedInstanceState);
                // 用于获取 start_reason
                if (!hasCapturedStartReason) {
                    hasCapturedStartReason = true;
                    Intent intent = activity.getIntent();
                    if (intent != null) {
                        String url = intent.getDataString();
                        try {
                            if (!TextUtils.isEmpty(url)) {
                                // startReason is created only on demand, so it stays null when the
                                // intent has neither a data URL nor extras, and the app-start
                                // callback then adds nothing.
                                if (startReason == null) {
                                    startReason = new JSONObject();
                                }
                                startReason.put("url", url);
                            }
                            Bundle bundle = intent.getExtras();
                            if (bundle != null) {
                                JSONObject eventData = new JSONObject();
                                Set<String> keys = bundle.keySet();
                                for (String key : keys) {
                                    // A value that JSONObject rejects aborts the copy. The catch
                                    // below logs it, and no data entry is stored, though a URL
                                    // already stored remains.
                                    eventData.put(key, bundle.get(key));
                                }
                                if (startReason == null) {
                                    startReason = new JSONObject();
                                }
                                startReason.put("data", eventData);
                            }
                        } catch (Exception e) {
                            Flog.e(TAG, "parse start_reason fail: " + e.getMessage());
                        }
                    }
                }
            }
        });
    }

    private void registerEvents() {
        // Dispatches bus events by tag. Null events or empty tags are logged and ignored, and
        // unknown tags fall through.
        KwaiEventBus.register(event -> {
            if (event == null || TextUtils.isEmpty(event.tag())) {
                Flog.e(getTag(), "receive null kwaiEvent");
                return;
            }
            switch (event.tag()) {
                case "global_options_received":
                    onGlobalOptionsReceived();
                    break;
                case "platform_login":
                    onLogin();
                    break;
                case "purchase_event":
                    onReceivePayResult(event.data());
                    break;
                case "platform_logout":
                    onLogout();
                    break;
                case "platform_role_update":
                    reportExtraData();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Loads the event blacklist along two independent paths. A worker thread copies the cached
     * JSON list into serverBlackList, while an HTTP request replaces it with the server list and
     * rewrites the cache. Both paths lock serverBlackList, so getBlackList never sees a
     * half-filled list.
     */
    private void initBlackList() {
        //初始化先读缓存
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // The cache is used only while the list is empty, so it fills in until the server answers.
                String jsonBlackList = MMKVUtils.getString(KV_FILE_CHANNEL_CONFIG, "thinking_black_list", "");
                if (!TextUtils.isEmpty(jsonBlackList)) {
                    List<String> cacheList = new Gson().fromJson(jsonBlackList, new TypeToken<List<String>>() {
                    }.getType());
                    synchronized (serverBlackList) {
                        if (serverBlackList.isEmpty()) {
                            serverBlackList.addAll(cacheList);
                        }
                    }
                }
            }
        });
        // The request is sent without waiting for the cache read, which is why the cache path may
        // only fill an empty list.
        String host = AllinHostConstant.getINS().getHost();
        KwaiHttp.ins().create(BlackListRequest.class)
            .requestLogBlackList(host, AllinDataManager.getInstance().getAppId())
            .subscribe(new KwaiHttp.KwaiHttpSubscriber<BlackListResponse>() {
                @Override
                public void onResponse(BlackListResponse resp) {
                    // Only result 1 with a non-empty list replaces the current list. An empty
                    // server list keeps the previous or cached entries and leaves the cache
                    // untouched.
                    if (resp.result == 1) {
                        ArrayList<String> newBlackList = resp.data;
                        if (newBlackList != null && newBlackList.size() > 0) {
                            synchronized (serverBlackList) {
                                serverBlackList.clear();
                                serverBlackList.addAll(newBlackList);
                            }
                            // Stored as a JSON string array under thinking_black_list in the
                            // all_config_channel store, the same key the worker thread reads on
                            // the next start.
                            MMKVUtils.saveString(KV_FILE_CHANNEL_CONFIG, "thinking_black_list", new Gson().toJson(newBlackList
                                , new TypeToken<List<String>>() {
                                }.getType()));
                        }
                    } else {
                        Flog.e(TAG, "thinking report black list request error, code = " + resp.result + " msg = " + resp.error_msg);
                    }
                }

                @Override
                public void onFailure(KwaiNetException e) {
                    Flog.e(TAG, "thinking report black list request error, msg = " + e.getMessage());
                    // Each failure posts a full initBlackList call on the main thread after 2
                    // seconds, which also repeats the cache read. The counter is raised inside
                    // that call, so a chain of failures posts at most five retries.
                    if (retryTimesForBlackList < 5) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                retryTimesForBlackList++;
                                initBlackList();
                            }
                        }, 2000L);
                    }
                }
            });
    }

    private void initThinkingData() {
        // The app id comes from the data manager properties rather than the constructor, so it is
        // read fresh at each init attempt.
        appId = AllinDataManager.getInstance().getPropertiesByKey("ta_app_id", "");
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(mServerUrl)) {
            Flog.e(TAG, "init thinkingdata failed, appId or serverUrl is null, appId = " + appId + " serverUrl = " + mServerUrl);
            return;
        }
        // The config is built with whatever mServerUrl holds now. A host from global options takes
        // effect only if it arrived before this point.
        TDConfig config = TDConfig.getInstance(AllinBaseManager.getInstance().getContext(), appId, mServerUrl);
        config.setMutiprocess(true);
        // Uploads are encrypted: the SDK gets the public key with version 1, AES for the data and
        // RSA for the key exchange.
        config.enableEncrypt(true);
        TDSecreteKey secreteKey = new TDSecreteKey();
        secreteKey.publicKey = PUBLIC_KEY;
        secreteKey.version = 1;
        secreteKey.symmetricEncryption = "AES";
        secreteKey.asymmetricEncryption = "RSA";
        config.setSecretKey(secreteKey);
        // Debug mode and SDK track logs are turned on only when TrackingConstants reports that
        // logging is enabled.
        if (TrackingConstants.isLoggable()) {
            config.setMode(TDConfig.ModeEnum.DEBUG);
            ThinkingAnalyticsSDK.enableTrackLog(true);
        }
        instance = ThinkingAnalyticsSDK.sharedInstance(config);
        // The device id becomes the distinct id until onLogin sets an account id.
        instance.identify(AllinSystemUtils.getDeviceID());
        // Values like session_id, network type and active server id are supplied through this
        // tracker instead of the fixed super properties, so they can change after init. If any
        // lookup throws, null is returned instead of a partial object.
        instance.setDynamicSuperPropertiesTracker(new ThinkingAnalyticsSDK.DynamicSuperPropertiesTracker() {
            @Override
            public JSONObject getDynamicSuperProperties() {
                try {
                    JSONObject jobject = new JSONObject();
                    jobject.put("device_ua", AllinSystemUtils.getUserAgent());
                    jobject.put("kwai_device_id", AllinDataManager.getInstance().getKwaiAndroidId());
                    jobject.put("identity_global_id", AllinSystemUtils.getOaid());
                    jobject.put("http_oaid", AllinSystemUtils.getOaid());
                    jobject.put("device_id", AllinSystemUtils.getDeviceID());
                    jobject.put("language", AllinSystemUtils.getAcceptLanguage(false));
                    jobject.put("network_type", AllinSystemUtils.getNetWorkType());
                    jobject.put("network_isp", AllinSystemUtils.getNetWorkIsp());
                    jobject.put("server_id_active", AllinDataManager.getInstance().getGameData().serverId);
                    jobject.put("session_id", SessionManager.getInstance().getSessionId());
                    return jobject;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
        Flog.i(TAG, "init success");
        // Static super properties and auto-tracking are set only after the instance exists and
        // appId is known. The early return above skips both.
        setBootSuperProperties();
        setAutoTrack();
    }

    /**
     * Gathers app, channel and device identifiers into one object and sets them as static super
     * properties. A JSONException stops the filling, but whatever was added is still set. The time
     * zone is the long display name in the default locale, not a zone id.
     */
    private void setBootSuperProperties() {
        JSONObject superProps = new JSONObject();
        try {
            superProps.put("allin_sdk_version", AllinSDKInternal.getInstance().getPluginVersion());
            superProps.put("channel_sdk_version", AllinDataManager.getInstance().getPlatformVersion());
            superProps.put("distribution_channels", AllinDataManager.getInstance().getPublishAppMarket());
            superProps.put("app_version_code", AllinSystemUtils.getPackageVersion()[1]);
            superProps.put("app_channel", AllinDataManager.getInstance().getChannel());
            superProps.put("identity_global_id", AllinSystemUtils.getOaid());
            superProps.put("global_id", AllinSystemUtils.getOaid());
            superProps.put("app_product_name", AllinDataManager.getInstance().getAppId());
            superProps.put("app_id", AllinDataManager.getInstance().getAppId());
            superProps.put("device_ua", AllinSystemUtils.getUserAgent());
            superProps.put("time_zone", TimeZone.getDefault().getDisplayName());
            superProps.put("kwai_device_id", AllinDataManager.getInstance().getKwaiAndroidId());
            superProps.put("system_deviceid", AllinSystemUtils.getIMEI());
            superProps.put("http_deviceid", AllinSystemUtils.getDeviceID());
            superProps.put("http_oaid", AllinSystemUtils.getOaid());
            superProps.put("random_id", AllinSystemUtils.getRandomId());
            superProps.put("allin_header_sign", AllinSystemUtils.getApkSign(AllinBaseManager.getInstance().getContext()));
            superProps.put("allin_sdk_locale", AllinSystemUtils.getLocationStr());
            superProps.put("channel", AllinDataManager.getInstance().getChannel());
            superProps.put("package_channel", AllinDataManager.getInstance().getPublishAppMarket());
            superProps.put("app_platform", "ANDROID_PHONE");
            superProps.put("package_name", AllinSystemUtils.getPackageName());
            superProps.put("container", "NATIVE");
            superProps.put("os_version", AllinSystemUtils.getSystemVersion());
            superProps.put("device_brand", Build.BRAND);
            superProps.put("device_model", Build.MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
            Flog.e(TAG, "set superBootSuperProperties fail, msg = " + e.getMessage());
        }
        if (instance != null) {
            instance.setSuperProperties(superProps);
        } else {
            Flog.e(TAG, "setBootSuperProperties fail, instance = null");
        }
    }

    /**
     * Reads the option JSON and takes thinking_analytics_host as the new server URL. Invalid JSON
     * is swallowed, and an empty host keeps the current URL. Because only initThinkingData reads
     * the URL, a host received later does not affect an instance already built.
     */
    private void onGlobalOptionsReceived() {
        final String optionJson = AllinDataManager.getInstance().getAllinOptionJSON();
        try {
            final JSONObject optionData = new JSONObject(optionJson);
            String serverUrl = optionData.optString("thinking_analytics_host");
            if (!TextUtils.isEmpty(serverUrl)) {
                mServerUrl = serverUrl;
                Flog.d(getTag(), "receive thinkingdata host: " + serverUrl);
            } else {
                Flog.e(getTag(), "receive invalid host for thinkingdata");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the SDK user id both as the game_id super property and as the ThinkingData account id.
     * Skipped with a log when there is no instance or the id is empty.
     */
    private void onLogin() {
        String game_id = AllinDataManager.getInstance().getUserData().getSdkUserId();
        if (instance != null && !TextUtils.isEmpty(game_id)) {
            JSONObject properties = new JSONObject();
            try {
                properties.put("game_id", game_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Flog.d(TAG, "onLoginSuccess, properties = " + properties);
            instance.setSuperProperties(properties);
            instance.login(game_id);
        } else {
            Flog.e(TAG, "setSuperProperties game_id failed, instance = " + instance + " game_id = " + game_id);
        }
    }

    /**
     * Sets the keys that onLogin and reportExtraData fill to empty strings before logging out, so
     * later events carry empty game_id, role_id, level, game_server_id and game_extension values.
     */
    private void onLogout() {
        if (instance != null) {
            Flog.d(TAG, "onLogout, invoke ThinkingAnalyticsSDK.logout");
            JSONObject properties = new JSONObject();
            try {
                properties.put("game_id", "");
                properties.put("role_id", "");
                properties.put("level", "");
                properties.put("game_server_id", "");
                properties.put("game_extension", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Flog.d(TAG, "onLogoutSuccess, properties = " + properties);
            instance.setSuperProperties(properties);
            instance.logout();
        } else {
            Flog.e(TAG, "onLogout, ThinkingAnalyticsSDK instance is null");
        }
    }

    /**
     * role_id and level are always written. game_server_id and game_extension are written only
     * when non-empty, so a blank value leaves the previous super property in place.
     */
    private void reportExtraData() {
        Flog.d(getTag(), "reportExtraData begin");
        AllinSDKGameData gameData = AllinDataManager.getInstance().getGameData();
        JSONObject superProps = new JSONObject();
        try {
            superProps.put("role_id", gameData.roleId);
            superProps.put("level", gameData.roleLevel);
            String serverId = gameData.serverId;
            if (!TextUtils.isEmpty(serverId)) {
                superProps.put("game_server_id", serverId);
            }
            String extension = gameData.extension;
            if (!TextUtils.isEmpty(extension)) {
                // The extension must be a JSON object string; for example, {"vip":2} is sent as a
                // nested object. Otherwise the exception is swallowed, and role_id, level and
                // server id still get set.
                superProps.put("game_extension", new JSONObject(extension));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (instance != null) {
            instance.setSuperProperties(superProps);
        } else {
            Flog.e(TAG, "setSuperProperties fail, instance = null");
        }
        Flog.d(getTag(), "reportExtraData end");
    }

    private void setAutoTrack() {
        // The flag is set before the appId check, so even a call that returns on an empty appId
        // counts as the single run.
        if (hasSetAutoTrack) {
            return;
        }
        hasSetAutoTrack = true;
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        List<ThinkingAnalyticsSDK.AutoTrackEventType> eventTypeList = new ArrayList<>();
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
        // Looks up the shared instance by context and app id, and enables automatic install, start
        // and end events.
        ThinkingAnalyticsSDK.sharedInstance(AllinBaseManager.getInstance().getContext(), appId)
            .enableAutoTrack(eventTypeList, new ThinkingAnalyticsSDK.AutoTrackEventListener() {
                @Override
                public JSONObject eventCallback(ThinkingAnalyticsSDK.AutoTrackEventType eventType, JSONObject properties) {
                    // Only APP_START gets extra properties: startReason nested under
                    // #start_reason, read when the event fires. Other events, and starts before
                    // any reason was captured, get null.
                    if (eventType == ThinkingAnalyticsSDK.AutoTrackEventType.APP_START && startReason != null) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("#start_reason", startReason);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return json;
                    } else {
                        return null;
                    }
                }
            });
    }

    @Override
    public String getTDETag() {
        return "TDE.KwaiGameThinkingAnalytics";
    }

    /**
     * Holder's static field is initialized on first access to Holder, which happens in
     * getInstance, giving one BIThinkingData per class loader.
     */
    private static class Holder {
        private static BIThinkingData INS = new BIThinkingData();
    }

}
