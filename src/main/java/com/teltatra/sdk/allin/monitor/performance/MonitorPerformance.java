/*
 * Connects the SDK to a performance-monitoring plugin through PerformanceManager.
 * attachBaseContext passes in the context and adds an HTTP-cost network interceptor. init then
 * builds a host set, configures the plugin with app data and a callback that answers values by
 * key, and subscribes to event-bus events. Automatic network ping depends on shared state:
 * enableNetworkPing and pingIntervalMillis come from the options JSON, retryIfOptionsEventDelay is
 * set by a role update, and invokeStop is set by stopPing. The report methods forward maps to the
 * plugin, some after checking required fields.
 */
package com.teltatra.sdk.allin.monitor.performance;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.Gson;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Interceptor;
import com.teltatra.sdk.allin.base.allinbase.utils.DeviceUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.NetworkUtil;
import com.teltatra.sdk.allin.core.AllinSDKInternal;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.allin.config.HttpConfigCollector;
import com.teltatra.sdk.allin.core.allin.config.PluginConfigCollector;
import com.teltatra.sdk.allin.core.allin.option.ConfigTask;
import com.teltatra.sdk.allin.core.base.ActivityStackManager;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.core.wrapper.track.TrackingTemplate;
import com.teltatra.sdk.allin.plugin.monitor.performance.PerformanceConfig;
import com.teltatra.sdk.allin.plugin.monitor.performance.PerformanceManager;
import com.teltatra.sdk.allin.plugin.monitor.performance.net.HttpCostInterceptor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorPerformance extends TrackingTemplate {
    private static final String TAG = "MonitorPerformance";

    /**
     * Filled by initHost with one fixed host chosen by environment plus the host parsed from the
     * SDK environment address. The plugin reads it through the "getSdkHostSet" key, and being a
     * set it drops duplicates.
     */
    private Set<String> mSdkHostSet = new HashSet<>();

    /**
     * Stays 0 until setupPingConfig parses the options; the plugin reads the current value through
     * "getPingIntervalMillis".
     */
    private long pingIntervalMillis; //心跳间隔
    private boolean enableNetworkPing; //是否开启网络检测

    private boolean retryIfOptionsEventDelay; //如果检测到options事件触发的晚，则在刷新role的时候抛出start的事件
    private AtomicBoolean invokeStop = new AtomicBoolean(false); //执行里stopPing就置为true，需要主动触发start

    /**
     * The holder class creates the instance on the first call, and JVM class initialisation
     * ensures it is built only once.
     */
    public static MonitorPerformance getInstance() {
        return InstanceImpl.mInstance;
    }

    private static class InstanceImpl {
        private static final MonitorPerformance mInstance = new MonitorPerformance();
    }

    @Override
    public void attachBaseContext(Application application, Context context, String config) {
        PerformanceManager.get().attachBaseContext(context);

        // Each call to this provider returns a new list holding a new HttpCostInterceptor.
        PluginConfigCollector.getHttpConfigCollector().addHttpConfigProvider(new HttpConfigCollector.HttpConfigProvider() {
            @Override
            public List<Interceptor> getNetworkInterceptors() {
                List<Interceptor> interceptors = new ArrayList<>();
                interceptors.add(new HttpCostInterceptor());
                return interceptors;
            }
        });
    }

    @Override
    public void init() {
        super.init();

        initHost();
        // registerEvents runs after initPlugin, so event handlers that call PerformanceManager
        // reach a plugin that already has its config.
        initPlugin();
        registerEvents();
        // options received before this init (at app start) are taken now
        if (ConfigTask.hasPostOptionsEvent()) {
            syncConfig();
            setupPingConfig();
        }
    }

    private void initHost() {
        // 插件白名单host
        if (AllinDataManager.getInstance().isOverseaEnv()) {
            mSdkHostSet.add("8.8.8.8");
        } else {
            mSdkHostSet.add("www.baidu.com");
        }

        // SDK环境host
        appendSdkHost();
    }

    /**
     * 从SDK环境地址中解析host并加入集合
     */
    private void appendSdkHost() {
        String host = AllinHostConstant.getINS().getHost();
        // Only values starting with "http" are parsed, because a value without a scheme would give
        // Uri no host.
        if (TextUtils.isEmpty(host) || !host.startsWith("http")) {
            return;
        }

        try {
            String sdkHost = Uri.parse(host).getHost();
            // A host without a dot, such as "localhost", is rejected and only logged.
            if (TextUtils.isEmpty(sdkHost) || !sdkHost.contains(".")) {
                Flog.e(TAG, "failed to parse sdk host: " + sdkHost);
            } else {
                mSdkHostSet.add(sdkHost);
                Flog.d(TAG, "sdk host: " + sdkHost);
            }
        } catch (Exception e) {
            Flog.e(TAG, "failed to parse sdk host");
        }
    }

    private void initPlugin() {
        PerformanceConfig config = new PerformanceConfig();
        // App id, host, channel, SDK version and game version are captured once here; the version
        // name is element 0 of getPackageVersion.
        config.setAppId(AllinDataManager.getInstance().getAppId()) //appid
                .setHost(AllinHostConstant.getINS().getHost()) //环境地址
                .setChannel(AllinDataManager.getInstance().getChannel()) //渠道
                .setSdkVersion(AllinSDKInternal.getInstance().getPluginVersion()) //sdk版本号
                .setVersionName(AllinSystemUtils.getPackageVersion()[0]) //游戏版本号
                //插件中不能获取的数据通过该方法提供给插件
                .setDynamicParamsListener(new PerformanceConfig.DynamicParamsListener() {
                    @Override
                    public Object getParam(String key) {
                        // Values are computed at each request, so network type, user id or privacy
                        // state reflect the moment the plugin asks; empty or unknown keys give
                        // null.
                        if (TextUtils.isEmpty(key)) {
                            return null;
                        }
                        switch (key) {
                            case "getNetworkType": //返回当前网络状态
                                return NetworkUtil.getNetWorkType(AllinBaseManager.getInstance().getContext());
                            case "getLocalDNS": //获取手机dns
                                return DeviceUtil.getDns(AllinBaseManager.getInstance().getContext());
                            case "getSdkHostSet": //返回SDK的Host集合
                                // Returns the field itself rather than a copy, so hosts added
                                // later are visible to the plugin.
                                return mSdkHostSet;
                            case "getSdkUserId": //返回SdkUserId
                                return AllinDataManager.getInstance().getUserData().getSdkUserId();
                            case "isPrivacyAgree": //返回是否同意隐私协议
                                return AllinDataManager.getInstance().isPrivacyAgree();
                            case "getDeviceId": //返回设备ID
                                return AllinSystemUtils.getDeviceID();
                            case "getGlobalId": //返回OAID
                                return AllinSystemUtils.getOaid();
                            case "getPingIntervalMillis": //返回心跳间隔时间
                                // Returned boxed as a Long; it is 0 if options have not been
                                // parsed yet.
                                return pingIntervalMillis;
                            default:
                                break;
                        }
                        return null;
                    }
                });

        Activity activity = ActivityStackManager.getInstance().getGameActivity();
        PerformanceManager.get().init(activity, config);
    }

    private void registerEvents() {
        KwaiEventBus.register(kwaiEvent -> {
            // Events with a null or empty tag are ignored.
            if (kwaiEvent == null || TextUtils.isEmpty(kwaiEvent.tag())) {
                Flog.d(getTag(), "received invalid kwaiEvent");
                return;
            }

            switch (kwaiEvent.tag()) {
                case "platform_login":
                    //通知登录完成
                    PerformanceManager.get().onLoginSuccess();
                    break;
                case "global_options_received":
                    Flog.d(TAG, "receive options event");
                    //通知配置更新完成
                    syncConfig();
                    //获取配置中的网络检测配置项
                    setupPingConfig();
                    break;
                // Ping can be asked for here before options arrive. For example, role first:
                // enableNetworkPing is still false, so nothing starts. When options come later,
                // setupPingConfig sets it true, sees the flag and starts ping.
                case "platform_role_update":
                    Flog.d(TAG, "update role data, enableNetworkPing: " + enableNetworkPing + ", invokeStop: " + invokeStop.get());
                    //如果role触发的太早，options事件触发的比较晚，需要在此时刷新心跳。role事件可能不会再触发了
                    retryIfOptionsEventDelay = true;
                    //重新判断一下要不要刷心跳
                    pingIfAllowed();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Passes the whole options JSON to the plugin, which reads its own settings from it.
     */
    private void syncConfig() {
        //获取配置成功的Json
        String configJson = AllinDataManager.getInstance().getAllinOptionJSON();
        //更新进性能插件
        PerformanceManager.get().onConfigSync(configJson);
    }

    @Override
    public String getTrackingName() {
        return "monitor-performance";
    }

    @Override
    protected void doTrack(String eventName, Map<String, Object> params) {
    }

    @Override
    public String getTrackingVersion() {
        return "3.6.0";
    }

    /**
     * 从options中取得网络检测相关配置项：心跳间隔、是否开启网络检测
     */
    private void setupPingConfig() {
        try {
            //获取配置成功的Json
            String configJson = AllinDataManager.getInstance().getAllinOptionJSON();
            // If the JSON cannot be parsed, the exception is only printed and both ping fields
            // keep their previous values. Missing keys give false and 0.
            JSONObject jsonObject = new JSONObject(configJson);
            enableNetworkPing = jsonObject.optBoolean("enable_network_ping", false);
            pingIntervalMillis = jsonObject.optLong("network_ping_interval", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Before any role update, options alone never start ping.
        if (retryIfOptionsEventDelay) {
            pingIfAllowed();
        }
    }

    /**
     * 收到role事件，尝试触发心跳。role事件可能比options事件要先触发，先触发的情况不能开启心跳
     */
    private void pingIfAllowed() {
        Flog.d(TAG, "pingIfAllowed, invokeStop: " + invokeStop.get() + ", enableNetworkPing: " + enableNetworkPing);
        // Ping starts only if the options enabled it and no explicit stopPing is in force. Unlike
        // the public startPing, this path passes null params and leaves invokeStop unchanged.
        if (!invokeStop.get() && enableNetworkPing) {
            //开启心跳
            PerformanceManager.get().startPing(null);
        }
    }

    /**
     * 上报网络延迟
     *
     * @param params 参数map
     */
    public void reportNetworkDelay(Map<String, Object> params) {
        // The map is forwarded unchanged, with no checks here.
        PerformanceManager.get().reportGameNetworkWithDelayTime(params);
    }

    /**
     * 场景化上报
     *
     * @param params 参数map，api定义：
     *               sceneName:场景名
     *               action:场景动作事件
     */
    public void reportSceneAction(Map<String, Object> params) {
        // A null map is rejected before any key lookup.
        if (params == null) {
            Flog.e(getTag(), "failed to report scene, params = null");
            return;
        }

        String sceneName = "";
        if (params.containsKey("sceneName")) {
            // A key holding null gives a null string, which TextUtils treats as empty, so the
            // report is skipped.
            sceneName = (String) params.get("sceneName");
        }

        String action = "";
        if (params.containsKey("action")) {
            action = (String) params.get("action");
        }

        // Both a scene name and an action are required; either one empty means nothing is
        // reported.
        if (!TextUtils.isEmpty(sceneName) && !TextUtils.isEmpty(action)) {
            PerformanceManager.get().reportScene(sceneName, action);
        } else {
            Flog.e(getTag(), "failed to report scene, invalid param, sceneName = " + sceneName + ", action = " + action);
        }
    }

    /**
     * 上报目标帧率
     *
     * @param params 参数map，api定义：
     *               fps: 目标帧率
     */
    public void reportTargetFPS(Map<String, Object> params) {
        String fps = "";
        try {
            if (params.containsKey("fps")) {
                // Any type becomes text, e.g. Integer 60 gives "60". A key present with a null
                // value gives empty text and is not reported. A null map throws
                // inside the try and is logged.
                Object fpsValue = params.get("fps");
                fps = fpsValue == null ? "" : String.valueOf(fpsValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Flog.e(getTag(), "failed to parse params for reportGameTargetFPS, params = " + new Gson().toJson(params));
        }

        // Only non-empty text reaches the plugin, so a failed parse or a missing key ends in a
        // logged error.
        if (!TextUtils.isEmpty(fps)) {
            PerformanceManager.get().reportGameTargetFPS(fps);
        } else {
            Flog.e(getTag(), "reportGameTargetFPS, fps is empty, stop report");
        }
    }


    /**
     * 上报画质
     *
     * @param params 参数map，api定义：
     *               pictureQuality: String，画质
     */
    public void reportPictureQuality(Map<String, Object> params) {
        String pictureQuality = "";
        try {
            // Unlike reportTargetFPS, a null map is checked here instead of throwing.
            if (params != null && params.containsKey("pictureQuality")) {
                // A non-String value makes the cast throw inside the try, so it is logged and
                // nothing is reported.
                pictureQuality = (String) params.get("pictureQuality");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Flog.e(getTag(), "failed to parse params for reportGamePictureQuality, params = " + new Gson().toJson(params));
        }

        if (!TextUtils.isEmpty(pictureQuality)) {
            PerformanceManager.get().reportGamePictureQuality(pictureQuality);
        } else {
            Flog.e(getTag(), "reportGamePictureQuality, pictureQuality is empty, stop report");
        }
    }

    /**
     * 上报游戏扩展信息
     *
     * @param params 参数map
     */
    public void reportExpandInfo(Map<String, Object> params) {
        // Forwarded unchanged, null included.
        PerformanceManager.get().reportGameExpandInfo(params);
    }

    /**
     * 开始网络检测
     *
     * @param params 参数map
     */
    public void startPing(Map<String, Object> params) {
        //清除停止标记，之后role事件也可以再次开启心跳
        invokeStop.set(false);
        // The params map goes to the plugin as given; only the stop flag is changed here.
        PerformanceManager.get().startPing(params);
    }

    /**
     * 停止检测网络
     *
     * @param params 参数map
     */
    public void stopPing(Map<String, Object> params) {
        // Set before stopping, so a later role or options event cannot restart ping through
        // pingIfAllowed until startPing clears it.
        invokeStop.set(true);
        PerformanceManager.get().stopPing(params);
    }

    /**
     * 配置网络检测参数
     *
     * @param params 参数map
     */
    public void setPingConfig(Map<String, Object> params) {
        // Only the plugin receives these values; pingIntervalMillis here still comes from the
        // options.
        PerformanceManager.get().setPingConfig(params);
    }
}
