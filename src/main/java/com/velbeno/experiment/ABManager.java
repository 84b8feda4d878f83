/*
 * Keeps one in-memory map of A/B configs per process, filled from legacy storage at startup and
 * from the newer SharedPreferences storage on demand, with per-key observers told of each value
 * put in. init must run first; every public read calls ensureDataReady, which runs
 * onApplicationCreate once and throws if init was skipped. In main mode the manager requests
 * configs, rerequests after a long background stay, stores results and broadcasts changes. In
 * subsidiary mode it instead rereads the user ID and configs that the main process wrote when a
 * broadcast arrives. All access to the map is synchronized on the map itself.
 */
package com.velbeno.experiment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.velbeno.experiment.exception.ParseABConfigException;
import com.velbeno.experiment.exception.ParseABConfigExceptionRecorder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ABManager {

    private static final int DEFAULT_MAP_INIT_CAPACITY = 16;
    /**
     * Preference key in the legacy preferences that carries the current user ID between processes;
     * onLoginChanged writes it and onReceiveUserChanged reads it.
     */
    private static final String KEY_USER_ID = "key_user_id";

    /**
     * Values may be null: getABConfig stores null after a lookup finds nothing. Such keys still
     * count in containsKey, so getAllABConfigs and getAllValues skip any stored value for them,
     * and user changes keep them.
     */
    private final Map<String, ABConfig> mConfigMap = new HashMap<>(DEFAULT_MAP_INIT_CAPACITY);
    private ConfigObservable mObserverMap = new ConfigObservable();

    private Context mContext;
    private ABLogger mLogger;
    // 上次记录的时间，退到后台，记录进入后台的时间。
    private long mLastBkgTime;
    // 配置间隔，退到后台超过该时间单位，再次切换回来之后，需要的请求配置数据。
    private long mRequestInterval = ABConstant.DEFAULT_INTERVAL_REQUEST;
    private ABApiService mApiService;
    private SharedPreferencesManager mSharedPreferenceManager;
    private ABConfigStorage mABConfigStorage;
    private ABConfigStorageLegacy mABConfigStorageLegacy;
    private ABConfigUpdateReceiver mABConfigUpdateReceiver;
    private ABServiceTokenListener mPassportSTListener;

    // current login user id
    private String mUserID;

    // 是否已经处理完全部加载数据。
    private volatile boolean mIsDataReady = false;
    private volatile boolean mInited = false;

    /**
     * Holder idiom: the JVM builds the instance lazily and once, on the first getInstance call.
     */
    private static class ABManagerHolder {
        private static final ABManager sInstance = new ABManager();
    }

    private ABManager() {

    }

    public static ABManager getInstance() {
        return ABManagerHolder.sInstance;
    }

    /**
     * init the A/B test SDK
     * @param context context, can be the Application context
     * @param userID login user ID, which will be used when request A/B config
     * @param logger A/B Test logger
     * @param preferenceListener ObtainSharedPreferenceListener to obtain SharedPreferences
     */
    public void init(Context context, String userID, ABLogger logger, ObtainSharedPreferenceListener preferenceListener) {
        // observerActivityLifecycle casts this to Application, so it must stay the application
        // context.
        mContext = context.getApplicationContext();
        mLogger = logger;
        mUserID = userID;
        // register api service
        AutoRegister.registerApiServiceImpl();

        mInited = true;

        // SharedPreferencesManager
        if (preferenceListener == null) {
            // With no listener, preferences are read straight from the platform by file name and
            // mode.
            mSharedPreferenceManager = new SharedPreferencesManager(mContext,
                    (appContext, name, mode) -> appContext.getSharedPreferences(name, mode));
        } else {
            mSharedPreferenceManager = new SharedPreferencesManager(mContext, preferenceListener);
        }

        // ABConfigStorage
        mABConfigStorage = new ABConfigStorage(mSharedPreferenceManager, userID);
        mABConfigStorageLegacy = new ABConfigStorageLegacy(mSharedPreferenceManager, userID);

        if (ABConstant.isInSubsidiaryMode()) {
            // 设置广播
            ABConfigUpdateReceiver receiver = new ABConfigUpdateReceiver();
            mABConfigUpdateReceiver = receiver;
            // Subsidiary processes listen here for the main process's broadcasts about user and
            // config changes.
            ABConfigUpdateReceiver.registerReceiver(context, receiver);
        }
    }

    /**
     * invoke the method when Application onCreate is called
     */
    synchronized public void onApplicationCreate() {
        if (!mInited) {
            throw new IllegalStateException("Please init ABTest SDK first!!!");
        }

        // Makes the call idempotent, since every public getter runs it; synchronized keeps two
        // threads from loading twice.
        if (mIsDataReady) {
            return;
        }

        // load device's legacy config
        tryToLoadDeviceLegacyABConfig();

        // load user's legacy config
        tryToLoadUserLegacyABConfig();

        mIsDataReady = true;

        // 启动监听机制，监听app切换到后台的场景。
        if (!ABConstant.isInSubsidiaryMode()) {
            // Request type 1 is the startup request; login changes use 5 or 6 and the foreground
            // return uses 3.
            requestConfig(true, 1);
            observerActivityLifecycle();
        }

        mLogger.requestConfigOnAppCreate();
    }

    private void tryToLoadDeviceLegacyABConfig() {
        Map<String, ABConfig> deviceConfigMap = mABConfigStorageLegacy.readDataForDevice();
        if (deviceConfigMap != null && deviceConfigMap.size() > 0) {
            putAllNeedLoadConfig(deviceConfigMap);
        }
    }

    private void tryToLoadUserLegacyABConfig() {
        Map<String, ABConfig> userConfigMap = mABConfigStorageLegacy.readDataForUser();
        if (userConfigMap != null && userConfigMap.size() > 0) {
            putAllNeedLoadConfig(userConfigMap);
        }
    }

    private void ensureDataReady() {
        onApplicationCreate();
    }

    /**
     * The runnable reads mUserID when it runs, not when it is built. With a token listener set,
     * the listener decides when to run it and gets onlyWithUserID; without one, the request starts
     * on the calling thread.
     */
    private void requestConfig(boolean onlyWithUserID, int requestType) {
        // 如果SDK使用者有自定义的处理逻辑，则使用使用者的逻辑。
        Runnable runnable = () -> {
            ABRequestProcessor requestProcessor = new ABRequestProcessor(mUserID);
            requestProcessor.requestConfig(requestType);
        };
        // A local copy, so the null check and the call use the same listener.
        ABServiceTokenListener listener = mPassportSTListener;
        if (listener != null) {
            listener.requestServiceToken(onlyWithUserID, runnable);
        } else {
            runnable.run();
        }
    }

    private void observerActivityLifecycle() {
        // Counting starts now, so an activity started soon after creation does not trigger a
        // request.
        mLastBkgTime = System.currentTimeMillis();
        ((Application)mContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                long nowTime = System.currentTimeMillis();
                // mLastBkgTime is set on every activity stop, so the gap runs from the last stop.
                // Example: with an interval of 600000 ms, a start 601000 ms after the last stop
                // requests; a start after 599000 ms does not.
                if ((nowTime - mLastBkgTime) > mRequestInterval) {
                    mLogger.requestConfigOnOverInterval(nowTime - mLastBkgTime);
                    // Reset so that further starts within the interval do not request again. This
                    // path calls the processor directly and skips the token listener.
                    mLastBkgTime = nowTime;
                    ABRequestProcessor requestProcessor =
                            new ABRequestProcessor(mUserID);
                    requestProcessor.requestConfig(3);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                mLastBkgTime = System.currentTimeMillis();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public void onLoginChanged(String newUserID) {
        // Login changes are handled only in the main process.
        if (!assertInMainMode()) {
            return;
        }
        ensureDataReady();
        // TextUtils.equals counts two nulls as equal, so logging out twice does nothing.
        if (TextUtils.equals(mUserID, newUserID)) {
            return;
        }

        // The user switch comes before the request so the runnable reads the new ID. Type 6 is
        // sent for a logout (empty ID) and 5 for a login.
        internalHandleUserChanged(newUserID);
        requestConfig(false, TextUtils.isEmpty(newUserID) ? 6 : 5);
        mLogger.requestConfigOnLoginChanged();

        // update the user info
        if (TextUtils.isEmpty(mUserID)) {
            // A null or empty ID is stored as "". commit writes synchronously, so the value is on
            // disk before the broadcast below tells other processes to read it.
            mSharedPreferenceManager.getLegacyABConfigPreferences().edit()
                    .putString(KEY_USER_ID, "").commit();
        } else {
            mSharedPreferenceManager.getLegacyABConfigPreferences().edit()
                    .putString(KEY_USER_ID, mUserID).commit();
        }

        // 通知其他进程。
        if (ABConstant.isInMultiProcessMode()) {
            // true marks this broadcast as a user change; onRequestSuccess sends false for a
            // config update.
            ABConfigUpdateReceiver.sendBroadcast(mContext, true);
        }
    }

    void onReceiveUserChanged() {
        if (!assertInSubsidiaryMode()) {
            return;
        }
        // "" is the default when the main process has never written an ID.
        String userID = mSharedPreferenceManager.getLegacyABConfigPreferences().getString(KEY_USER_ID, "");
        internalHandleUserChanged(userID);
    }

    /**
     * Drops every non-null entry whose world type is 0 or 2 and whose policy is not 0. Since &&
     * binds tighter than ||, the kept cases are null, other world types, or policy 0. Example:
     * world 2 with policy 1 is removed; world 1 with policy 1 and world 0 with policy 0 stay.
     */
    private void internalHandleUserChanged(String userID) {
        mUserID = userID;

        synchronized (mConfigMap) {
            Iterator<Map.Entry<String, ABConfig>> iterator = mConfigMap.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, ABConfig> entry = iterator.next();
                // 保留空值、其他world类型以及策略为0的配置。
                if (entry.getValue() == null
                        || entry.getValue().getWorldType() != 0 && entry.getValue().getWorldType() != 2
                        || entry.getValue().getPolicyType() == 0) {
                    continue;
                }
                iterator.remove();
            }
        }

        // 改变ABConfigStorage中的userID
        mABConfigStorage.onUserChanged(mUserID);
        mABConfigStorageLegacy.onUserChanged(mUserID);

        // 加载新用户的AB配置
        Map<String, ABConfig> userConfigMap = mABConfigStorageLegacy.readDataForUser();
        if (userConfigMap != null && userConfigMap.size() > 0) {
            // 过滤掉策略为0的配置
            userConfigMap = filterConfigByPolicy(userConfigMap, 0);
            putAllNeedLoadConfig(userConfigMap);
        }
    }

    private void putAllNeedLoadConfig(Map<String, ABConfig> configMap) {
        // The map is filled under the lock, but observers are called after it is released, once
        // per key even when the value is unchanged.
        synchronized (mConfigMap) {
            mConfigMap.putAll(configMap);
        }
        Set<Map.Entry<String, ABConfig>> entrySet = configMap.entrySet();
        for (Map.Entry<String, ABConfig> entry : entrySet) {
            notifyDataChanged(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 当请求成功，收到配置数据时的处理逻辑。
     * @param userID 请求配置时的用户id.
     * @param configs 请求到的配置.
     */
    void onRequestSuccess(String userID, Map<String, ABConfig> configs) {
        if (!assertInMainMode()) {
            return;
        }
        // 请求返回时用户已经切换，结果无效。
        if (!TextUtils.equals(userID, mUserID)) {
            return;
        }

        // 更新需要更新的ABConfig
        updateConfig(configs);
        // 保存返回的结果到SP文件
        mABConfigStorage.saveConfigToFile(configs);

        // 移除旧版本的AB配置
        mABConfigStorageLegacy.removeDeviceConfig();
        // Legacy data is removed only after the new storage has been written.
        mABConfigStorageLegacy.removeUserConfig();

        // 通知其它进程
        if (ABConstant.isInMultiProcessMode()) {
            ABConfigUpdateReceiver.sendBroadcast(mContext, false);
        }
    }

    void onReceiveSwitchConfigUpdate() {
        ensureDataReady();
        if (!assertInSubsidiaryMode()) {
            return;
        }
        // Reads what the main process stored before broadcasting.
        Map<String, ABConfig> updatedConfigs = mABConfigStorage.getAllABConfigFromSP();
        updateConfig(updatedConfigs);
    }

    // 更新配置
    private void updateConfig(Map<String, ABConfig> configs) {
        synchronized (mConfigMap) {
            Set<Map.Entry<String, ABConfig>> configEntrySet = configs.entrySet();
            for (Map.Entry<String, ABConfig> configEntry : configEntrySet) {
                String key = configEntry.getKey();
                ABConfig initialConfig = configEntry.getValue();
                // mConfigMap 中还没有该key：策略0和1使用SP中的值，策略2使用新的值。
                if (!mConfigMap.containsKey(key)) {
                    ABConfig config = mABConfigStorage.getABConfigFromSP(key);
                    if (config != null) {
                        switch (initialConfig.getPolicyType()) {
                            case 1:
                            case 0: {
                                mConfigMap.put(key, config);
                                notifyDataChanged(key, config);
                                break;
                            }
                            case 2: {
                                mConfigMap.put(key, initialConfig);
                                notifyDataChanged(key, initialConfig);
                                break;
                            }
                        }
                    }
                    continue;
                }

                // 已加载的key只在策略为2时更新成最新的值。
                if (initialConfig.getPolicyType() == 2) {
                    mConfigMap.put(key, initialConfig);
                    notifyDataChanged(key, initialConfig);
                }
            }
        }
    }

    public ABConfig getABConfig(String key) throws ParseABConfigException {
        ensureDataReady();
        ABConfig abConfig;
        synchronized (mConfigMap) {
            abConfig = mConfigMap.get(key);
            if (abConfig != null) {
                return abConfig;
            }
        }
        // Storage is read outside the lock, so another thread may have filled the key in the
        // meantime; the second block checks for that.
        abConfig = mABConfigStorage.getABConfigFromSP(key);

        synchronized (mConfigMap) {
            if (abConfig != null) {
                if (!mConfigMap.containsKey(key)) {
                    mConfigMap.put(key, abConfig);
                    notifyDataChanged(key, abConfig);
                    return abConfig;
                }
                // Returns whatever another thread put in, which may be a recorded null.
                return mConfigMap.get(key);
            } else {
                // 如果执行到这里，则说明 ABConfig 配置为空。此时，mConfigMap中对应的值设置为null。
                ParseABConfigException exception = ParseABConfigExceptionRecorder.getException(key);
                if (exception != null) {
                    throw exception;
                }
                // Records the miss, but a later call still reads storage because get returns null.
                mConfigMap.put(key, null);
            }
            return null;
        }
    }

    public Map<String, ABConfig> getAllABConfigs() {
        ensureDataReady();
        // In-memory non-null values come first; stored values are added only for keys the map has
        // never held. Storage is read while the lock is held.
        synchronized (mConfigMap) {
            Map<String, ABConfig> allConfigs = new HashMap<>(mConfigMap.size());
            for (Map.Entry<String, ABConfig> entry : mConfigMap.entrySet()) {
                if (entry.getValue() != null) {
                    allConfigs.put(entry.getKey(), entry.getValue());
                }
            }
            Map<String, ABConfig> abConfigStorageData = mABConfigStorage.getAllABConfigFromSP();
            for (Map.Entry<String, ABConfig> entry : abConfigStorageData.entrySet()) {
                if (entry.getValue() != null && !mConfigMap.containsKey(entry.getKey())) {
                    allConfigs.put(entry.getKey(), entry.getValue());
                }
            }
            return allConfigs;
        }
    }

    public Map<String, Object> getAllValues() {
        long allValuesStartTime = System.currentTimeMillis();
        ensureDataReady();
        Map<String, ABConfig> abConfigs;
        // The snapshot is taken under the lock so values are parsed without holding it.
        synchronized (mConfigMap) {
            abConfigs = new HashMap<>(mConfigMap.size());
            Set<Map.Entry<String, ABConfig>> entrySet = mConfigMap.entrySet();
            for (Map.Entry<String, ABConfig> entry : entrySet) {
                abConfigs.put(entry.getKey(), entry.getValue());
            }
        }
        Map<String, Object> allValues = new HashMap<>(abConfigs.size());
        Set<Map.Entry<String, ABConfig>> entrySet = abConfigs.entrySet();
        for (Map.Entry<String, ABConfig> entry : entrySet) {
            if (entry.getValue() != null) {
                Object value = entry.getValue().getParsedValue();
                if (value == null) {
                    // Without a parsed value, Gson turns the raw JSON into generic objects: maps,
                    // lists, strings, booleans, and Double for numbers.
                    value = ABConfigParser.GSON.fromJson(entry.getValue().getValueJsonElement(), Object.class);
                }
                allValues.put(entry.getKey(), value);
            }
        }
        Map<String, ABConfig> abConfigStorageData = mABConfigStorage.getAllABConfigFromSP();
        for (Map.Entry<String, ABConfig> entry : abConfigStorageData.entrySet()) {
            // abConfigs includes null-valued keys, so a recorded miss also hides the stored value
            // here.
            if (entry.getValue() != null && !abConfigs.containsKey(entry.getKey())) {
                Object value = entry.getValue().getParsedValue();
                if (value == null) {
                    value = ABConfigParser.GSON.fromJson(entry.getValue().getValueJsonElement(), Object.class);
                }
                allValues.put(entry.getKey(), value);
            }
        }
        return allValues;
    }

    public ABConfig putValue(String key, ABConfig config) {
        ensureDataReady();

        ABConfig oldConfig;
        synchronized (mConfigMap) {
            // Changes only this process's memory, not storage. Returns the previous value, or null
            // if the key was absent or a recorded miss; observers are notified even when the value
            // is the same.
            oldConfig = mConfigMap.put(key, config);
        }
        notifyDataChanged(key, config);
        return oldConfig;
    }

    public ABLogger getLogger() {
        if (mLogger == null) {
            mLogger = new DefaultABLogger();
        }
        return mLogger;
    }

    public void setLogger(ABLogger logger) {
        this.mLogger = logger;
    }

    public void setApiService(ABApiService apiService) {
        mApiService = apiService;
    }

    public ABApiService getApiService() {
        return mApiService;
    }

    /**
     * 设置间隔时长，当退到后台时写入后台起始的时间戳。
     * 当再次回到前台时，判断后台起始时间离当前时间是否超过指定间隔，若超过则
     * 直接触发一次AB试验请求。
     * @param requestInterval 间隔时长
     */
    public void setRequestInterval(long requestInterval) {
        // Read on each onActivityStarted and compared with differences of currentTimeMillis, so it
        // is in milliseconds and applies from the next foreground check.
        this.mRequestInterval = requestInterval;
    }

    /**
     * 设置ServiceToken校验监听器，请求配置前通过该监听器获取ServiceToken。
     * @param listener serviceToken校验监听器。
     */
    public void setPassportSTListener(ABServiceTokenListener listener) {
        // Read on each requestConfig call, so it affects the startup and login requests but not
        // the foreground rerequest.
        this.mPassportSTListener = listener;
    }

    public ABServiceTokenListener getServiceTokenListener() {
        return mPassportSTListener;
    }

    /**
     * Removes, in place, each entry whose policy matches any given type, and returns the same map.
     * Each value must be non-null, since getPolicyType is called on it.
     */
    private Map<String, ABConfig> filterConfigByPolicy(Map<String, ABConfig> configs, int... policyTypes) {
        Iterator<Map.Entry<String, ABConfig>> iterator = configs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ABConfig> entry = iterator.next();
            for (int policyType : policyTypes) {
                if (entry.getValue().getPolicyType() == policyType) {
                    iterator.remove();
                    break;
                }
            }
        }
        return configs;
    }

    public void addObserver(String key, ABValueChangedObserver observer) {
        mObserverMap.addObserver(key, observer);
    }

    public boolean containsObserver(String key, ABValueChangedObserver observer) {
        return mObserverMap.containObserver(key, observer);
    }

    public void removeObserver(String key) {
        mObserverMap.removeObserver(key);
    }

    public void removeObserver(String key, ABValueChangedObserver observer) {
        mObserverMap.removeObserver(key, observer);
    }

    private void notifyDataChanged(String key, ABConfig value) {
        mObserverMap.notifyDataChanged(key, value);
    }

    private boolean assertInSubsidiaryMode() {
        // In debug builds a wrong-mode call throws; otherwise it returns false and the caller
        // returns without doing anything.
        if (!ABConstant.isInSubsidiaryMode()) {
            if (ABConstant.isDebug()) {
                throw new IllegalStateException("function call should be called in subsidiary mode!!!");
            }
            return false;
        }
        return true;
    }

    private boolean assertInMainMode() {
        // Mirror of assertInSubsidiaryMode: throws in debug builds, otherwise returns false when
        // running in subsidiary mode.
        if (ABConstant.isInSubsidiaryMode()) {
            if (ABConstant.isDebug()) {
                throw new IllegalStateException("function call should be called in main mode!!!");
            }
            return false;
        }
        return true;
    }
}
