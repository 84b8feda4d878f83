/*
 * Holds the single performance monitor: it keeps the bound activity, the config, the current scene
 * name and a report switch, and turns game calls into events handed to PerformanceReport.report.
 * init runs once; it registers a connectivity receiver, replays cached data from KVUtil and sends
 * device info. Scene enter and quit calls start and stop the ReportTask. When the bound activity
 * is destroyed, the task's FPS and performance maps are saved so the next init can report them. A
 * JSON string passed to onConfigSync sets the report switch and the task's print and report
 * intervals.
 */
package com.teltatra.sdk.allin.plugin.monitor.performance;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleListenerImpl;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.Gson;
import com.teltatra.sdk.allin.base.allinbase.utils.DeviceUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.plugin.monitor.performance.gpuinfo.RendererUtil;
import com.teltatra.sdk.allin.plugin.monitor.performance.ping.PingManager;
import com.teltatra.sdk.allin.plugin.monitor.performance.utils.KVUtil;
import com.teltatra.sdk.allin.plugin.monitor.performance.utils.NetworkStateReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * @Description: 性能查询
 */
public class PerformanceManager {
   public final static String TAG = "Performance";
   /**
    * Parameter key under which the scene, device, network and expand reports carry a scene name.
    */
   public static String KEY_SCENE = "allinScene";
   /**
    * Key-value storage key holding the unsent FPS and performance maps as one JSON string; it is
    * written when the bound activity is destroyed, then read and cleared by init.
    */
   private static String SP_KEY_CACHE_REPORT = "kwai_performance_cache_report";
   private Activity mActivity;
   private PerformanceConfig mPerformanceConfig;
   /**
    * "0" means no scene has been entered yet, and reportScene checks for it before quitting the
    * task.
    */
   private String mSceneName = DEFAULT_SCENE_NAME;
   /**
    * Master switch: while false, every report method returns early and saveCacheReportData stores
    * nothing.
    */
   private boolean isReportEnable = true;
   /**
    * Target FPS and picture quality are the last values the game set; every device info report
    * carries them, and they stay empty until set.
    */
   private String mTargetFps = "";
   private String mPictureQuality = "";
   private static final String DEFAULT_SCENE_NAME = "0";
   /**
    * GlobalConfig配置
    */
   private String mGlobalConfig = "";

   /**
    * Makes init run at most once; later calls only log and return.
    */
   private AtomicBoolean isInit = new AtomicBoolean(false);

   /**
    * Background task started once in the constructor; taskConfig sets its intervals and
    * saveCacheReportData reads its FPS and performance maps.
    */
   private ReportTask mHandlerThread;

   /**
    * Runs once, through the holder class, and starts the task and the lifecycle listener before
    * init has bound any activity.
    */
   private PerformanceManager() {
      mHandlerThread = new ReportTask();
      mHandlerThread.start();
      ActivityLifeCycleManager.ins().addActivityLifeCycleListener(new ActivityLifeCycleListenerImpl() {
         @Override
         public void onDestroy(Activity activity) {
            // Only the destroy of the activity given to init triggers the save; destroys of other
            // activities are ignored.
            if (mActivity == activity) {
               saveCacheReportData();
            }
         }
      });
   }

   /**
    * Lazy-holder singleton: PerformanceManagerHolder is initialized on the first call, and class
    * initialization builds the instance exactly once.
    */
   public static PerformanceManager get() {
      return PerformanceManagerHolder.instance;
   }

   /**
    * 初始化
    */
   public void init(Activity activity, PerformanceConfig performanceConfig) {
      if (isInit.get()) {
         Flog.d(TAG, "already init Performance, no need to init again");
         return;
      }
      // The flag is set before the setup steps below, so a repeated call made during setup returns
      // early.
      isInit.set(true);
      mActivity = activity;
      mPerformanceConfig = performanceConfig;

      //监听网络状态广播
      registerNetworkStateReceiver(activity);
      //启动上报缓存的数据
      reportCacheData();
      //尝试上报device
      reportDeviceInfo();

      Flog.d(TAG, "init Performance success");

   }

   /**
    * 获取最新绑定的 activity
    */
   public Activity getActivity() {
      return mActivity;
   }

   /**
    * 获取配置
    */
   public PerformanceConfig getConfig() {
      // Falls back to a default PerformanceConfig, so isPrivacyAgree can answer before init has
      // stored a config.
      if (mPerformanceConfig == null) {
         mPerformanceConfig = new PerformanceConfig();
      }
      return mPerformanceConfig;
   }

   public boolean isPrivacyAgree() {
      return getConfig().isPrivacyAgree();
   }

   public void registerNetworkStateReceiver(Context context) {
      NetworkStateReceiver receiver = new NetworkStateReceiver();
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      // The receiver is registered on the application context, so it is tied to the app rather
      // than the activity; each call registers a new receiver.
      context.getApplicationContext().registerReceiver(receiver, intentFilter);
   }

   /**
    * 更新信号强度
    */
   public void updateSignalLevel() {
      ThreadUtil.execute(new Runnable() {
         @Override
         public void run() {
            // Runs on a ThreadUtil worker with the activity that init bound.
            DeviceUtil.updateSignalLevel(mActivity);
         }
      });
   }

   /**
    * 登录成功
    */
   public void onLoginSuccess() {
      reportDeviceInfo();
   }

   /**
    * 配置同步
    */
   public void onConfigSync(String config) {
      taskConfig(config);
   }

   /**
    * 处理config配置
    *
    * @param config is_performance_report: 上报是否开关。
    *               sdk_tracking_config：
    *               fps_print_rate:  fps日志打印频率。
    *               fps_report_rate: fps上报频率。
    *               performanceInfo_report_rate: 性能日志上报频率。
    *               performanceInfo_print_rate:  性能日志打印频率。
    */
   private void taskConfig(String config) {
      // The raw string is stored even when it is empty or malformed, so getConfigAsJsonObject sees
      // exactly what was last passed in.
      mGlobalConfig = config;
      if (TextUtils.isEmpty(config)) {
         return;
      }
      try {
         JSONObject configObject = new JSONObject(config);
         // A missing flag counts as enabled; false also quits the task through setIsReportEnable.
         setIsReportEnable(configObject.optBoolean("is_performance_report", true));
         JSONObject sdkTrackingConfig = configObject.optJSONObject("sdk_tracking_config");
         // Each missing rate takes its default. For example, a config holding only
         // fps_print_rate=5 sets FPS printing to 5 and leaves FPS reporting at 120, performance
         // printing at 20 and performance reporting at 300.
         if (sdkTrackingConfig != null) {
            mHandlerThread.setFPSPrintInterval(sdkTrackingConfig.optInt("fps_print_rate", 10));
            mHandlerThread.setFPSReportInterval(sdkTrackingConfig.optInt("fps_report_rate", 120));
            mHandlerThread.setPerformancePrintInterval(sdkTrackingConfig.optInt("performanceInfo_print_rate", 20));
            mHandlerThread.setPerformanceReportInterval(sdkTrackingConfig.optInt("performanceInfo_report_rate", 300));
         }
      } catch (Exception e) {
         // Malformed JSON throws before any setter runs, so the switch and intervals keep their
         // previous values.
         e.printStackTrace();
      }
   }

   /**
    * sdk是否继续用老协议进行上报
    */
   public boolean isSdkOldHttpReport() {
      // mGlobalConfig is parsed again on each call; a missing, empty or unparsable config gives
      // false.
      JSONObject jsonObject = getConfigAsJsonObject();
      if (jsonObject != null) {
         return jsonObject.optBoolean("sdk_old_http_report", false);
      } else {
         return false;
      }
   }

   /**
    * 获取Config
    */
   private JSONObject getConfigAsJsonObject() {
      if (TextUtils.isEmpty(mGlobalConfig)) {
         return null;
      }
      try {
         return new JSONObject(mGlobalConfig);
      } catch (Exception e) {
         Flog.e(TAG, e.getMessage());
         return null;
      }
   }

   /**
    * 游戏场景上报
    *
    * @param action    enter:  进入场景
    *                  quit:   退出登录
    */
   public void reportScene(String sceneName, String action) {
      if (!isReportEnable) {
         log("reportScene 日志上报开关未打开");
         return;
      }
      log(String.format("reportScene: sceneName=%s action=%s", sceneName, action));
      Map<String, Object> params = new HashMap<>();
      params.put(KEY_SCENE, sceneName);
      params.put("allinSceneAction", action);

      // The scene event is sent before the task changes, and the name is stored last, so the check
      // below compares against the previous scene.
      PerformanceReport.report(PerformanceReport.ALLIN_SDK_SCENE, params);
      if ("enter".equals(action)) {
         // Entering a different scene quits the running task first. For example, from "1",
         // entering "2" quits and then starts; re-entering "1", or entering anything from "0",
         // only starts.
         if (!DEFAULT_SCENE_NAME.equals(mSceneName) && !mSceneName.equals(sceneName)) {
            mHandlerThread.quite();
         }
         mHandlerThread.startScene();
      }
      if ("quit".equals(action)) {
         mHandlerThread.quite();
      }
      // The name is stored for every action, including quit and any other string.
      mSceneName = sceneName;
   }

   public String getSceneName() {
      return mSceneName;
   }

   /**
    * 设备信息上报
    */
   public void reportDeviceInfo() {
      reportDeviceInfo(null);
   }

   /**
    * 设备信息上报
    */
   public void reportDeviceInfo(final Map<String, Object> params) {
      if (!isReportEnable) {
         log("reportDeviceInfo 日志上报开关未打开");
         return;
      }
      log("reportDeviceInfo");
      // A map passed in by the caller is filled in place on a worker thread after this method
      // returns.
      final Map<String, Object> newParams = params != null ? params : new HashMap<>();
      ThreadUtil.execute(() -> {
         // CPU型号，GPU型号，CPU核数，CPU频率，OpenGL se版本，Wifi Mac地址，总内存，总存储，可用存储
         if (isPrivacyAgree()) {
            newParams.put("allinCpuModel", DeviceUtil.getCpuModel());
            newParams.put("allinGpuModel", RendererUtil.get().getGpuModel());
            newParams.put("allinCpuCore", DeviceUtil.getCpuCores() + "");
            newParams.put("allinCpuFreq", DeviceUtil.getCpuFreq() + "");
            newParams.put("allinOpenGLESVersion", DeviceUtil.getGLESVersion(mActivity));
            newParams.put("allinMacAddress", DeviceUtil.getMacAddress(mActivity));

            newParams.put("allinAllMemory", DeviceUtil.getAllMemory(mActivity) + "");
            newParams.put("allinAllDisk", DeviceUtil.getAllDisk() + "");
            newParams.put("allinResidueDisk", DeviceUtil.getResidueDisk() + "");
         }

         // Picture quality, target FPS and scene are read when the worker runs, not when
         // reportDeviceInfo was called.
         newParams.put("pictureQuality", mPictureQuality);
         newParams.put("targetFps", mTargetFps);
         newParams.put(KEY_SCENE, mSceneName);
         PerformanceReport.report(PerformanceReport.ALLIN_SDK_DEVICE_INFO, newParams);
      });
   }

   /**
    * 游戏网络信息上报
    */
   public void reportGameNetworkWithDelayTime(Map<String, Object> extra) {
      if (!isReportEnable) {
         log("reportGameNetworkWithDelayTime 日志上报开关未打开");
         return;
      }
      // A null map is replaced with a new one; a non-null map is modified in place and sent on the
      // calling thread, unlike reportDeviceInfo.
      if (extra == null) {
         extra = new HashMap<>();
      }
      log("reportGameNetworkWithDelayTime: params = " + extra);
      if (isPrivacyAgree()) {
         extra.put("allinWifiRssi", DeviceUtil.getWifiRssi(mActivity) + "");
         extra.put("allinSignalLevel", DeviceUtil.getSignalLevel(mActivity) + "");
         extra.put("allinProxy", DeviceUtil.getProxyState(mActivity) + "");
         extra.put("allinIdns", DeviceUtil.getLDNS(mActivity));
      }
      // The scene name is added after the extra map is logged, so the log shows only the caller's
      // entries.
      extra.put(KEY_SCENE, mSceneName);
      PerformanceReport.report(PerformanceReport.ALLIN_SDK_NETWORK, extra);
   }

   /**
    * 游戏设置的目标FPS
    */
   public void reportGameTargetFPS(String targetFPS) {
      if (!isReportEnable) {
         log("reportGameTargetFPS 日志上报开关未打开");
         return;
      }
      log(String.format("reportGameTargetFPS: targetFPS=%s", targetFPS));
      // The value is stored only while reporting is on, and before the device report, which reads
      // it.
      mTargetFps = targetFPS;
      reportDeviceInfo();

   }

   /**
    * 画质上报
    */
   public void reportGamePictureQuality(String pictureQuality) {
      if (!isReportEnable) {
         log("reportGamePictureQuality 日志上报开关未打开");
         return;
      }
      log(String.format("reportGamePictureQuality: pictureQuality=%s", pictureQuality));
      // As with target FPS, the stored quality is carried by this and every later device report.
      mPictureQuality = pictureQuality;
      reportDeviceInfo();

   }

   /**
    * 游戏扩展信息上报
    */
   public void reportGameExpandInfo(Map<String, Object> extra) {
      if (!isReportEnable) {
         log("reportGameExpandInfo 日志上报开关未打开");
         return;
      }
      log("reportGameExpandInfo");
      if (extra == null) {
         extra = new HashMap<>();
      }
      extra.put(KEY_SCENE, mSceneName);
      PerformanceReport.report(PerformanceReport.ALLIN_SDK_EXPAND, extra);
   }

   public void log(String log) {
      // Both log helpers print only when the "All_" tag is loggable at DEBUG; log writes through
      // Flog, printLog through android Log.
      if (Log.isLoggable("All_", Log.DEBUG)) {
         Flog.d(TAG, log);
      }
   }

   public void printLog(String log) {
      if (Log.isLoggable("All_", Log.DEBUG)) {
         Log.d(TAG, log);
      }
   }

   /**
    * 性能日志打点上报开关
    */
   public void setIsReportEnable(boolean reportEnable) {
      isReportEnable = reportEnable;
      log(String.format("上报是否开启：%s", reportEnable));
      // Turning reporting off quits the task. Turning it on does not restart the task; the next
      // scene enter starts it.
      if (!reportEnable) {
         mHandlerThread.quite();
      }
   }


   /**
    * 保存未上报的性能打点数据
    */
   public void saveCacheReportData() {
      try {
         if (!isReportEnable) {
            return;
         }
         // Nothing is saved unless the task is running.
         if (!mHandlerThread.isStart()) {
            return;
         }
         JSONObject performanceCache = new JSONObject();
         HashMap<String, Object> fpsInfo = mHandlerThread.getFPSMap();
         performanceCache.put("allin_sdk_performance_fps", new Gson().toJson(fpsInfo));
         HashMap<String, Object> performanceInfo = mHandlerThread.getPerformanceInfoMap();
         performanceCache.put("allin_sdk_performance_Info", new Gson().toJson(performanceInfo));
         // Overwrites any earlier cache; the two JSON keys double as the event names that
         // reportCacheData sends.
         KVUtil.saveValue(SP_KEY_CACHE_REPORT, performanceCache.toString());
         log("保存未上报的打点数据......");
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * 重启时上报保存的数据
    */
   private void reportCacheData() {
      String cacheData = KVUtil.getValue(SP_KEY_CACHE_REPORT);
      if (TextUtils.isEmpty(cacheData)) {
         return;
      }
      try {
         JSONObject performanceCache = new JSONObject(cacheData);
         Iterator<String> keys = performanceCache.keys();
         while (keys.hasNext()) {
            String key = keys.next();
            String strValue = performanceCache.optString(key);
            if (!TextUtils.isEmpty(strValue)) {
               // Each stored key is reported as its own event with its parsed map, so a cache with
               // both keys gives two reports.
               HashMap<String, Object> data = new Gson().fromJson(strValue, HashMap.class);
               PerformanceReport.report(key, data);
            }
         }
         log("上传保存的打点数据......");
         // The cache is cleared only when every key parses and reports without an exception;
         // otherwise it stays for the next init.
         KVUtil.saveValue(SP_KEY_CACHE_REPORT, "");
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /*
    * API 相关
    * */
   public void attachBaseContext(Context context) {
   }

   public String getPluginName() {
      // Plugin name that PerformanceReport passes to every Reporter call.
      return "performance";
   }

   /**
    * 开始 ping
    */
   public void startPing(Map<String, Object> params) {
      PingManager.getInstance().startPing();
   }

   /**
    * stop ping
    */
   public void stopPing(Map<String, Object> params) {
      PingManager.getInstance().stopPing();
   }

   /**
    * 设置ping 配置，域名集合，一些自定义参数等
    */
   public void setPingConfig(Map<String, Object> params) {
      /**
       * 赋值ping的游戏域名
       */
      List<String> hosts = null;
      try {
         // Only a List value is taken, and its elements are cast to String without a check.
         if (params.containsKey("hosts") && params.get("hosts") instanceof List) {
            hosts = (List<String>) params.get("hosts");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      // An absent or empty host list leaves PingManager's hosts unchanged; custom_params below is
      // handled the same way.
      if (hosts != null && !hosts.isEmpty()) {
         PingManager.getInstance().setGameHostSet(hosts);
      }
      Map<String, Object> customParams = null;
      try {
         if (params.containsKey("custom_params") && params.get("custom_params") instanceof Map) {
            customParams = (Map<String, Object>) params.get("custom_params");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      if (customParams != null && !customParams.isEmpty()) {
         PingManager.getInstance().setCustomParams(customParams);
      }
   }

   /**
    * Holds the singleton instance that get returns.
    */
   private static class PerformanceManagerHolder {
      private static PerformanceManager instance = new PerformanceManager();
   }
}
