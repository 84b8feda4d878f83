/*
 * Loads tracking plugins from a JSON config, routes events to them and passes activity lifecycle
 * callbacks on to each plugin. attachBaseContext must run first: it creates the plugins and groups
 * them by tracking type, and init then initialises them, starts the OAID lookup and sets the
 * initialized flag. Events that arrive before init are cached, either by tracking type or by SDK
 * id, and replayed through the same track methods once the flag is set. Each event runs on a
 * background executor, gains common device, user and game fields, and goes either to all plugins
 * of a type or to the one plugin whose SDK id matches. A trace-route diagnosis reports its outcome
 * as an ordinary event.
 */
package com.teltatra.sdk.allin.core.wrapper.track;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.base.allinbase.utils.SharedDataManager;
import com.teltatra.sdk.allin.core.AllinReport;
import com.teltatra.sdk.allin.core.AllinSDKInternal;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.core.utils.ClassUtils;
import com.teltatra.sdk.allin.core.utils.KwaiJSON;
import com.teltatra.sdk.allin.core.utils.ThreadExecutors;
import com.teltatra.sdk.allin.core.wrapper.TrackingType;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;
import com.teltatra.sdk.allin.plugin.network.diagnosis.NetworkDiagnosisManager;
import com.teltatra.sdk.allin.plugin.network.diagnosis.task.TaskCallBack;
import com.teltatra.sdk.allin.uniqueid.OnLoadUniqueIdCallback;
import com.teltatra.sdk.allin.uniqueid.UniqueId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据汇报
 *
 */
public final class TrackingWrapperInternal extends WrapperLifecycleTemplate implements Reporter.IReporter {

    private static final String TAG = "TrackingWrapperInternal";
    /**
     * 数据汇报组件实现
     */
    private final Map<TrackingType, CopyOnWriteArrayList<TrackingTemplate>> mTrackingPluginMap = new HashMap<>();
    /**
     * Flat list of every loaded plugin, built once after loading. getTrackingPluginList returns
     * this live list for the default type, so each default event reaches all plugins.
     */
    private List<WrapperLifecycleTemplate> mAllTrackingPlugins = new CopyOnWriteArrayList<>();

    /**
     * 当前是否已初始化
     */
    private boolean mInitilized;

    /**
     * Guards the flag check with caching in the track methods, and the flag update with the
     * cache replay in init.
     */
    private final Object mCacheLock = new Object();

    /**
     * <p>在未初始化、已初始化但尚未汇报缓存下来的数据的一段时间内，将汇报的数据缓存下来，待初始化完成后再一起汇报
     * <p>此数据将根据上报类型，缓存到对应的 Map 实例中
     */
    private final Map<TrackingType, Map<String, List<Map<String, Object>>>> mCachedDataByType = new ConcurrentHashMap<>();

    /**
     * <p>在未初始化、已初始化但尚未汇报缓存下来的数据的一段时间内，将汇报的数据缓存下来，待初始化完成后再一起汇报
     * <p>此数据将根据 sdkId，缓存到对应的 Map 实例中
     */
    private final Map<String, Map<String, List<Map<String, Object>>>> mCachedDataBySDKId = new ConcurrentHashMap<>();

    /**
     * Replaced as a whole by setExtraReportParams, not changed in place, so a supplyCommonParams
     * loop already iterating the old map is not affected.
     */
    private Map<String, Object> mExtraReportParams = new ConcurrentHashMap<>();

    /**
     * Holder class: the JVM creates the single instance when getInstance first touches this class,
     * with no explicit locking.
     */
    private static class InstanceImpl {
        private static final TrackingWrapperInternal mInstance = new TrackingWrapperInternal();
    }

    public static TrackingWrapperInternal getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * Registers this object as the Reporter target before parsing, so that happens even when the
     * config is invalid. Each "sdk_list" item whose "plugin_class_name" names a TrackingTemplate
     * subclass is instantiated by reflection, given its own item JSON, its "sdk_id" and its
     * "tracking_type" (default type when absent), and then filed under that type. Items that are
     * not objects or name an unusable class are logged and skipped. A null config or an empty or
     * missing list logs an error and loads nothing.
     */
    void attachBaseContext(Application application, Context context, String config) {
        Reporter.setReporter(this);

        JSONObject dataJson = KwaiJSON.parseObject(config);
        if (dataJson == null) {
            Flog.e(TAG, "advert module init failed, please check config file");
            return;
        }
        JSONArray pluginList = dataJson.optJSONArray("sdk_list");
        if (pluginList != null && pluginList.length() > 0) {
            for (int i = 0; i < pluginList.length(); i++) {
                JSONObject item = pluginList.optJSONObject(i);
                if (item == null) {
                    Flog.e(TAG, "load plugin fail, plugin config is invalid ");
                    continue;
                }

                String className = item.optString("plugin_class_name");

                TrackingTemplate plugin = null;
                if (ClassUtils.checkClass(className, TrackingTemplate.class)) {
                    plugin = ClassUtils.getInstance(className, TrackingTemplate.class);
                }

                if (plugin != null) {
                    plugin.attachBaseContext(application, context, item.toString());
                    int trackingType = item.optInt("tracking_type", TrackingType.TRACKING_TYPE_DEFAULT.type);

                    plugin.setSdkId(item.optString("sdk_id"));

                    addTemplate(trackingType, plugin);

                    Flog.d(TAG, "load plugin success for " + className + ", type = " + trackingType);
                } else {
                    Flog.e(TAG, "load plugin fail for " +className);
                }
            }
            // The flat list is built only while it is still empty, so a second call adds plugins
            // to the typed map but not to the default-type list.
            if (mAllTrackingPlugins.isEmpty()) {
                Iterator<CopyOnWriteArrayList<TrackingTemplate>> listIterator = mTrackingPluginMap.values().iterator();
                while (listIterator.hasNext()) {
                    mAllTrackingPlugins.addAll(listIterator.next());
                }
                Flog.d(TAG, "attachBaseContext mAllTrackingPlugins = "+mAllTrackingPlugins);
            }
            return;
        }

        Flog.e(TAG, "advert module init failed, please check config file");
    }

    /**
     * Appends to the list already stored for the resolved type. The put is repeated on each call
     * so that a newly created list gets stored.
     */
    private void addTemplate(int type, TrackingTemplate template) {
        TrackingType trackingType = TrackingType.get(type);
        CopyOnWriteArrayList<TrackingTemplate> list = mTrackingPluginMap.get(trackingType);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
        }
        list.add(template);
        mTrackingPluginMap.put(trackingType, list);
    }

    /**
     * Forwards application creation to every plugin, one type list after another. The order
     * between types follows HashMap iteration and is unspecified.
     */
    void appOnCreate(Context applicationContext) {
        Iterator<CopyOnWriteArrayList<TrackingTemplate>> listIterator = mTrackingPluginMap.values().iterator();
        while (listIterator.hasNext()) {
            Iterator<TrackingTemplate> iterator = listIterator.next().iterator();
            while (iterator.hasNext()) {
                iterator.next().onAppCreate(applicationContext);
            }
        }
    }

    /**
     * Unpacks a generic call: "event_name" is required, "tracking_type" is optional and parsed
     * from its string form, and "extra" becomes the event parameters. Other top-level keys are not
     * forwarded. For example, {"event_name":"pay","tracking_type":"2","extra":{...}} is routed as
     * type 2 with the extra map. A missing or null event name only logs an error.
     */
    public void track(Map<String, Object> params) {
        if (params != null && params.get("event_name") != null) {
            String eventName = String.valueOf(params.get("event_name"));

            String trackingTypeStr;
            if (params.containsKey("tracking_type")) {
                trackingTypeStr = String.valueOf(params.get("tracking_type"));
            } else {
                trackingTypeStr = String.valueOf(TrackingType.TRACKING_TYPE_DEFAULT.type);
            }

            int trackingType = TrackingType.TRACKING_TYPE_DEFAULT.type;
            try {
                // A non-numeric value such as "abc" throws here and is caught, so the event falls
                // back to the default type and still goes out.
                trackingType = Integer.parseInt(trackingTypeStr);
            } catch (Exception e) {
                e.printStackTrace();
                Flog.e(TAG, "failed to parse trackingType, type = " + trackingTypeStr);
            }

            Map<String, Object> extra = null;
            if (params.containsKey("extra")) {
                try {
                    // A value that is not a Map throws ClassCastException here and is caught,
                    // which leaves extra null so an empty map is used instead.
                    extra = (Map<String, Object>) params.get("extra");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (extra == null) {
                extra = new HashMap<>();
            }

            trackByType(TrackingType.get(trackingType), eventName, extra);
        } else {
            Flog.e(TAG, "event: params is null, finish");
        }
    }

    /**
     * Dispatch happens on ThreadExecutors, so the method returns at once. The params map is
     * changed in place by supplyCommonParams before plugins see it.
     */
    public void trackByType(TrackingType type, String eventName, final Map<String, Object> params) {
        ThreadExecutors.exec(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // With no plugins loaded the event is dropped, not cached.
                if (mTrackingPluginMap.isEmpty()) {
                    Flog.e(TAG, "tracking impl unload, finish");
                    return;
                }

                // Checking the flag and caching happen under the same lock that init holds while
                // it sets the flag and replays the cache. This means no event can be cached after
                // the cache has already been drained.
                synchronized (mCacheLock) {
                    if (!mInitilized) {
                        // 尚未初始化，则暂时缓存数据，待初始化完成后再补报
                        saveDataByType(type, eventName, params);

                        Flog.d(TAG, "not yet initilized, cache eventName: " + eventName);
                        return;
                    }
                }

                // Common fields are added only after initialization, so cached events receive them
                // when they are replayed rather than when they are first tracked.
                supplyCommonParams(params);

                List<WrapperLifecycleTemplate> pluginList = getTrackingPluginList(type);
                // Each plugin runs inside its own try block, so an exception in one plugin does
                // not stop delivery to the rest.
                for (WrapperLifecycleTemplate plugin : pluginList) {
                    try {
                        if (plugin instanceof TrackingTemplate) {
                            // A new map per plugin keeps changes made by one plugin out of the map
                            // the next plugin receives.
                            final Map<String, Object> newParams = new HashMap<>(params); // 每个插件使用独立的参数 map
                            ((TrackingTemplate) plugin).track(eventName, newParams);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Like trackByType, but the event goes to exactly one plugin, found by SDK id. An empty sdkId
     * is rejected before caching, so it is never stored for replay. Only one plugin receives the
     * map, so no per-plugin copy is made here.
     */
    public void trackBySDKId(final String sdkId, final String eventName, final Map<String, Object> params) {
        ThreadExecutors.exec(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                if (mTrackingPluginMap.isEmpty()) {
                    Flog.e(TAG, "tracking impl unload, finish");
                    return;
                }

                if (TextUtils.isEmpty(sdkId)) {
                    Flog.e(TAG, "sdkId cannot be empty, stop track for eventName: " + eventName);
                    return;
                }

                synchronized (mCacheLock) {
                    if (!mInitilized) {
                        // 尚未初始化，则暂时缓存数据，待初始化完成后再补报
                        saveDataBySDKId(sdkId, eventName, params);

                        Flog.d(TAG, "not yet initilized, cache eventName: " + eventName);
                        return;
                    }
                }

                // Looked up only after initialization. An id that no loaded plugin carries is
                // logged and the event is discarded.
                TrackingTemplate targetPlugin = getTrackingPluginBySDKId(sdkId);

                if (targetPlugin != null) {
                    supplyCommonParams(params);

                    targetPlugin.track(eventName, params);
                } else {
                    Flog.e(TAG, "no found plugin for sdkId: " + sdkId);
                }
            }
        });
    }

    /**
     * Takes a copy into a new ConcurrentHashMap. That constructor throws NullPointerException for
     * a null argument or for any null key or value.
     */
    public void setExtraReportParams(Map<String, Object> reportParams) {
        Flog.d(TAG, "setExtraReportParam");
        mExtraReportParams = new ConcurrentHashMap<>(reportParams);
    }

    /**
     * Adds SDK, environment, signature, channel, user, game-role and device-id fields to the event
     * map, and skips any field whose value is empty. These puts overwrite keys the caller already
     * set: a caller's "level" is replaced by the current role level when that level is non-empty.
     */
    private void supplyCommonParams(Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<>();
        }

        Context context = AllinBaseManager.getInstance().getContext();

        params.put("allin_sdk_version", AllinSDKInternal.getInstance().getPluginVersion()); // allin sdk 的版本号
        String env = AllinHostConstant.getINS().getCurrentEnv();
        // Maps the environment name "online" to "release" before reporting. Any other non-empty
        // name is reported as it is.
        if ("online".equals(env)) { // 线上环境上报为 release
            env = "release";
        }
        if (!TextUtils.isEmpty(env)) {
            params.put("allin_sdk_env", env); // allin sdk 的环境
        }
        String sign = AllinSystemUtils.getApkSign(context);
        if (!TextUtils.isEmpty(sign)) {
            params.put("allin_header_sign", sign); // 安装包签名
        }

        String version = AllinDataManager.getInstance().getPlatformVersion();
        if (!TextUtils.isEmpty(version)) {
            params.put("channel_sdk_version", version);
        }

        // The same publish market value is written under both "distribution-channels" and
        // "package_channel".
        String channel = AllinDataManager.getInstance().getPublishAppMarket();
        if (!TextUtils.isEmpty(channel)) {
            params.put("distribution-channels", channel);
        }

        String userId = AllinDataManager.getInstance().getUserData().getSdkUserId();
        if (!TextUtils.isEmpty(userId)) {
            params.put("game_id", userId);
        }

        String severId = AllinDataManager.getInstance().getGameData().serverId;
        if (!TextUtils.isEmpty(severId)) {
            params.put("game_server_id", severId);
        }

        String roleId = AllinDataManager.getInstance().getGameData().roleId;
        if (!TextUtils.isEmpty(roleId)) {
            params.put("role_id", roleId);
        }

        String roleLevel = AllinDataManager.getInstance().getGameData().roleLevel;
        if (!TextUtils.isEmpty(roleLevel)) {
            params.put("level", roleLevel);
        }

        String extension = AllinDataManager.getInstance().getGameData().extension;
        if (!TextUtils.isEmpty(extension)) {
            params.put("game_extension", extension);
        }

        String kwaiDeviceId = AllinDataManager.getInstance().getKwaiAndroidId();
        if (!TextUtils.isEmpty(kwaiDeviceId)) {
            params.put("kwai_device_id", kwaiDeviceId);
        }

        String randomId = AllinSystemUtils.getRandomId();
        if (!TextUtils.isEmpty(randomId)) {
            params.put("random_id", randomId);
        }

        String deviceId = AllinSystemUtils.getIMEI();
        if (!TextUtils.isEmpty(deviceId)) {
            params.put("system_deviceid", deviceId);
        }

        String oaid = AllinSystemUtils.getOaid();
        if (!TextUtils.isEmpty(oaid)) {
            params.put("oaid", oaid);
        }

        String oaidBackup = AllinSystemUtils.getOaidBackup();
        if (!TextUtils.isEmpty(oaidBackup)) {
            params.put("oaid_backup", oaidBackup);
        }

        String localLanguage = AllinSystemUtils.getSystemLanguage(false);
        if (!TextUtils.isEmpty(localLanguage)) {
            params.put("location", localLanguage);
        }

        String testId = AllinDataManager.getInstance().getTestId();
        if (!TextUtils.isEmpty(testId)) {
            params.put("test_id", testId);
        }

        String channelId = AllinDataManager.getInstance().getChannel();
        if (!TextUtils.isEmpty(channelId)) {
            params.put("channel", channelId);
        }

        String packageChannel = AllinDataManager.getInstance().getPublishAppMarket();
        if (!TextUtils.isEmpty(packageChannel)) {
            params.put("package_channel", packageChannel);
        }

        // Extra params come last and never overwrite a key that is already present. If the event
        // already carries "role_id", an extra "role_id" is only logged and dropped.
        if (mExtraReportParams != null && !mExtraReportParams.isEmpty()) {
            Flog.d(TAG, "parse extra report params");
            for (Map.Entry<String, Object> entry : mExtraReportParams.entrySet()) {
                if (!params.containsKey(entry.getKey())) {
                    params.put(entry.getKey(), entry.getValue());
                } else {
                    Flog.d(TAG, "ignored repeated entry for key: " + entry.getKey());
                }
            }
        }
    }

    /**
     * Returns the first plugin whose SDK id equals the argument. If several plugins share an id,
     * which one wins depends on HashMap order. Returns null when none matches.
     */
    private TrackingTemplate getTrackingPluginBySDKId(String sdkId) {
        Iterator<CopyOnWriteArrayList<TrackingTemplate>> listIterator = mTrackingPluginMap.values().iterator();
        while (listIterator.hasNext()) {
            Iterator<TrackingTemplate> iterator = listIterator.next().iterator();
            while (iterator.hasNext()) {
                TrackingTemplate plugin = iterator.next();

                if (plugin != null && plugin.getSdkId().equals(sdkId)) {
                    return plugin;
                }
            }
        }

        return null;
    }

    /**
     * The default type returns the shared live list of all plugins. Any other known type gets a
     * snapshot copy of its list. A null type, or a type with no plugins, gets an empty list, so
     * the caller's loop just does nothing.
     */
    private List<WrapperLifecycleTemplate> getTrackingPluginList(TrackingType trackingType) {
        if (trackingType == TrackingType.TRACKING_TYPE_DEFAULT) {
            return mAllTrackingPlugins;
        }

        List<WrapperLifecycleTemplate> targetPluginList = null;
        if (trackingType != null) {
            List<TrackingTemplate> pluginList = mTrackingPluginMap.get(trackingType);
            if (pluginList != null) {
                targetPluginList = new ArrayList<>(pluginList);
            }
        }
        if (targetPluginList == null) {
            targetPluginList = new CopyOnWriteArrayList<>();
        }
        return targetPluginList;
    }

    /**
     * Exposes the live flat list, not a copy, so callers can see and change the list that
     * default-type events use.
     */
    public List<WrapperLifecycleTemplate> getImplList() {
        return mAllTrackingPlugins;
    }

    /**
     * Passes a named action and its params to every plugin through
     * ClassUtils.invokeWithoutCallback with the "tracking" label. Nothing is returned, and an
     * empty plugin map ends the call after a log line.
     */
    void callFunction(String action, Map<String, Object> params) {
        if (mTrackingPluginMap.isEmpty()) {
            Flog.e(TAG, "advert impl unload,finish");
            return;
        }

        Iterator<CopyOnWriteArrayList<TrackingTemplate>> listIterator = mTrackingPluginMap.values().iterator();
        while (listIterator.hasNext()) {
            Iterator<TrackingTemplate> iterator = listIterator.next().iterator();
            while (iterator.hasNext()) {
                ClassUtils.invokeWithoutCallback(iterator.next(), "tracking", action, params);
            }
        }
    }

    /**
     * Runs only once: a second call logs and returns. Plugins are initialised first, then the OAID
     * lookup starts, and only after that do the flag and the replay happen, under mCacheLock. The
     * OAID callback is not awaited, so the replay can run before it fires.
     */
    void init(Map<String, String> args, OnWrapperListener callBack) {
        if (mInitilized) {
            Flog.d(TAG, "already init tracking plugins, cannot init again");
            return;
        }

        Iterator<CopyOnWriteArrayList<TrackingTemplate>> listIterator = mTrackingPluginMap.values().iterator();
        while (listIterator.hasNext()) {
            Iterator<TrackingTemplate> iterator = listIterator.next().iterator();
            while (iterator.hasNext()) {
                iterator.next().init();
            }
        }

        loadOaid();

        synchronized (mCacheLock) {
            mInitilized = true;

            // The replay calls the track methods, which only queue runnables; those runnables see
            // the flag set and report directly instead of caching again.
            reportCacheData();
        }
    }

    /**
     * Detects at runtime whether the UniqueId class is present. loadOaid checks this first, so a
     * build without that module skips the OAID lookup.
     */
    private boolean hasUniqueIdPlugin() {
        boolean success = true;
        try {
            Class.forName("com.teltatra.sdk.allin.uniqueid.UniqueId");
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Posts "uploadOAIDStart" and then asks UniqueId for the OAID asynchronously. The callback
     * stores a non-empty OAID and its backup in SharedDataManager and posts a success event; an
     * empty or null result posts a failure event instead.
     */
    private void loadOaid() {
        if (!hasUniqueIdPlugin()) {
            Flog.d(TAG, " no need to load oaid");
            return;
        }
        Flog.d(TAG, "start uploadOAID");
        KwaiEventBus.buildEvent().setTag("uploadOAIDStart").post();
        UniqueId.loadOAID(AllinBaseManager.getInstance().getContext(), new OnLoadUniqueIdCallback() {
            @Override
            public void onLoad(String oaid) {
                Flog.d(TAG, "load oaid = " + oaid);
                boolean success = !TextUtils.isEmpty(oaid);
                if (success) {
                    SharedDataManager.getInstance().setOaId(oaid);

                    // 额外增加一个备份字段
                    String oaidBackup = UniqueId.getOaidBackup();
                    SharedDataManager.getInstance().putData("oaid_backup", oaidBackup);


                    KwaiEventBus.buildEvent().setTag("uploadOAIDSuccess").post();
                } else {
                    KwaiEventBus.buildEvent().setTag("uploadOAIDFailed").post();
                }
            }
        });
    }

    /**
     * Replays the type cache first and then the SDK-id cache, clearing each after its loop. Within
     * one event name, cached params are replayed in the order they were added; the order across
     * names and keys is unspecified. The caller holds mCacheLock.
     */
    private void reportCacheData() {
        if (mCachedDataByType.isEmpty() && mCachedDataBySDKId.isEmpty()) {
            Flog.d(TAG, "mCacheData is empty");
            return;
        }
        for (Map.Entry<TrackingType, Map<String, List<Map<String, Object>>>> trackingTypeEntry : mCachedDataByType.entrySet()) {
            if (trackingTypeEntry == null) {
                continue;
            }

            TrackingType type = trackingTypeEntry.getKey();
            Map<String, List<Map<String, Object>>> value = trackingTypeEntry.getValue();
            for (Map.Entry<String, List<Map<String, Object>>> eventEntry : value.entrySet()) {
                String eventName = eventEntry.getKey();
                List<Map<String, Object>> events = eventEntry.getValue();
                if (events != null && !events.isEmpty()) {
                    for (Map<String, Object> params : events) {
                        trackByType(type, eventName, params);
                    }
                }
            }
        }
        mCachedDataByType.clear();

        for (Map.Entry<String, Map<String, List<Map<String, Object>>>> sdkIdEntry : mCachedDataBySDKId.entrySet()) {
            if (sdkIdEntry == null) {
                continue;
            }

            String sdkId = sdkIdEntry.getKey();
            Map<String, List<Map<String, Object>>> value = sdkIdEntry.getValue();
            for (Map.Entry<String, List<Map<String, Object>>> eventEntry : value.entrySet()) {
                String eventName = eventEntry.getKey();
                List<Map<String, Object>> events = eventEntry.getValue();
                if (events != null && !events.isEmpty()) {
                    for (Map<String, Object> params : events) {
                        trackBySDKId(sdkId, eventName, params);
                    }
                }
            }
        }
        mCachedDataBySDKId.clear();
    }

    /**
     * Files params under type and event name, creating the inner map and list when missing. A map
     * equal to one already stored (same keys and values) is skipped, so two identical
     * {"level":"3"} events of one type and name are cached only once. The lock held by the caller
     * keeps these read-modify-write steps consistent.
     */
    private void saveDataByType(TrackingType type, String eventName, Map<String, Object> params) {
        Map<String, List<Map<String, Object>>> mapByType = mCachedDataByType.get(type);
        if (mapByType == null) {
            mapByType = new HashMap<>();
        }

        List<Map<String, Object>> list = null;
        if (mapByType.containsKey(eventName)) {
            list = mapByType.get(eventName);
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        if (!list.contains(params)) {
            list.add(params);
        }
        mapByType.put(eventName, list);

        mCachedDataByType.put(type, mapByType);
    }

    /**
     * Same caching rules as saveDataByType, but keyed by SDK id. Equal params maps under the same
     * id and event name are stored only once.
     */
    private void saveDataBySDKId(String sdkId, String eventName, Map<String, Object> params) {
        Map<String, List<Map<String, Object>>> mapByType = mCachedDataBySDKId.get(sdkId);
        if (mapByType == null) {
            mapByType = new HashMap<>();
        }

        List<Map<String, Object>> list = null;
        if (mapByType.containsKey(eventName)) {
            list = mapByType.get(eventName);
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        if (!list.contains(params)) {
            list.add(params);
        }
        mapByType.put(eventName, list);

        mCachedDataBySDKId.put(sdkId, mapByType);
    }

    /**
     * This and the following lifecycle callbacks each pass the call on to every loaded plugin, one
     * type list after another. An exception thrown by a plugin ends the loop for the plugins after
     * it.
     */
    @Override
    public void onStart() {
        Iterator<CopyOnWriteArrayList<TrackingTemplate>> iterator = mTrackingPluginMap.values().iterator();
        while (iterator.hasNext()) {
            Iterator<TrackingTemplate> valueIterator = iterator.next().iterator();
            while (valueIterator.hasNext()) {
                valueIterator.next().onStart();
            }
        }
    }

    @Override
    public void onResume() {
        Iterator<CopyOnWriteArrayList<TrackingTemplate>> iterator = mTrackingPluginMap.values().iterator();
        while (iterator.hasNext()) {
            Iterator<TrackingTemplate> valueIterator = iterator.next().iterator();
            while (valueIterator.hasNext()) {
                valueIterator.next().onResume();
            }
        }
    }

    @Override
    public void onPause() {
        Iterator<CopyOnWriteArrayList<TrackingTemplate>> iterator = mTrackingPluginMap.values().iterator();
        while (iterator.hasNext()) {
            Iterator<TrackingTemplate> valueIterator = iterator.next().iterator();
            while (valueIterator.hasNext()) {
                valueIterator.next().onPause();
            }
        }
    }

    @Override
    public void onStop() {
        Iterator<CopyOnWriteArrayList<TrackingTemplate>> iterator = mTrackingPluginMap.values().iterator();
        while (iterator.hasNext()) {
            Iterator<TrackingTemplate> valueIterator = iterator.next().iterator();
            while (valueIterator.hasNext()) {
                valueIterator.next().onStop();
            }
        }
    }

    @Override
    public void onRestart() {
        Iterator<CopyOnWriteArrayList<TrackingTemplate>> iterator = mTrackingPluginMap.values().iterator();
        while (iterator.hasNext()) {
            Iterator<TrackingTemplate> valueIterator = iterator.next().iterator();
            while (valueIterator.hasNext()) {
                valueIterator.next().onRestart();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Iterator<CopyOnWriteArrayList<TrackingTemplate>> iterator = mTrackingPluginMap.values().iterator();
        while (iterator.hasNext()) {
            Iterator<TrackingTemplate> valueIterator = iterator.next().iterator();
            while (valueIterator.hasNext()) {
                valueIterator.next().onNewIntent(intent);
            }
        }
    }

    /**
     * Each plugin receives the same request code, result code and Intent, whether or not it
     * started that request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Iterator<CopyOnWriteArrayList<TrackingTemplate>> iterator = mTrackingPluginMap.values().iterator();
        while (iterator.hasNext()) {
            Iterator<TrackingTemplate> valueIterator = iterator.next().iterator();
            while (valueIterator.hasNext()) {
                valueIterator.next().onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Iterator<CopyOnWriteArrayList<TrackingTemplate>> iterator = mTrackingPluginMap.values().iterator();
        while (iterator.hasNext()) {
            Iterator<TrackingTemplate> valueIterator = iterator.next().iterator();
            while (valueIterator.hasNext()) {
                valueIterator.next().onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Iterator<CopyOnWriteArrayList<TrackingTemplate>> iterator = mTrackingPluginMap.values().iterator();
        while (iterator.hasNext()) {
            Iterator<TrackingTemplate> valueIterator = iterator.next().iterator();
            while (valueIterator.hasNext()) {
                valueIterator.next().onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Plugins stay in the map after this call, so later events and lifecycle calls still reach
     * them.
     */
    @Override
    public void onDestroy() {
        Iterator<CopyOnWriteArrayList<TrackingTemplate>> iterator = mTrackingPluginMap.values().iterator();
        while (iterator.hasNext()) {
            Iterator<TrackingTemplate> valueIterator = iterator.next().iterator();
            while (valueIterator.hasNext()) {
                valueIterator.next().onDestroy();
            }
        }
    }

    /**
     * Reporter entry point by numeric type. A null params is replaced by an empty map, because
     * trackByType copies the map for each plugin and that copy needs a non-null source.
     */
    @Override
    public void report(int trackingType, String eventName, Map<String, Object> params) {
        trackByType(TrackingType.get(trackingType), eventName, params != null ? params : new HashMap<>());
    }

    /**
     * Reporter entry point by SDK id. A null params is replaced by an empty map so
     * supplyCommonParams has a map to fill.
     */
    @Override
    public void report(String sdkId, String eventName, Map<String, Object> params) {
        trackBySDKId(sdkId, eventName, params != null ? params : new HashMap<>());
    }

    /**
     * Runs a trace route to params "host" and reports the outcome. A missing host reports code
     * 50000 at once with empty fields. "useJNITrace" is honoured only when it is a real Boolean,
     * so the string "true" leaves it false. Success reports code 1 with the trace text, and
     * failure reports 50001 with the exception message.
     */
    public void traceRoute(Map<String, Object> params) {
        if (params == null || !params.containsKey("host")) {
            onTraceRoute(50000, "", "", "");
            return;
        }

        final String domain = String.valueOf(params.get("host"));

        boolean useJNITrace = false;
        try {
            if (params.containsKey("useJNITrace") && params.get("useJNITrace") instanceof Boolean) {
                useJNITrace = (Boolean) params.get("useJNITrace");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        NetworkDiagnosisManager.getInstance().traceRoute(AllinBaseManager.getInstance().getContext(), domain, useJNITrace, new TaskCallBack() {
            @Override
            public void onFinish(String result) {
                onTraceRoute(1, "", domain, result);
            }

            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
                onTraceRoute(50001, ex.getMessage(), domain, "");
            }
        });
    }

    /**
     * Packs code, message, host and trace into one map and sends it as the
     * "allin_sdk_diagnosis_trace_route" event through AllinReport. This path is used for both
     * success and failure.
     */
    private void onTraceRoute(int errorCode, String errorMsg, String domain, String trace) {
        Flog.d(TAG, "code: " + errorCode + ", msg: " + errorMsg + ", host: " + domain + ", log: \n" + trace);

        Map<String, Object> params = new HashMap<>();

        params.put("result", errorCode);
        params.put("msg", errorMsg);
        params.put("host", domain);
        params.put("route", trace);

        AllinReport.report("allin_sdk_diagnosis_trace_route", params);
    }

}
