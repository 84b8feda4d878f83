/*
 * Defines event name constants for the performance plugin, plus wrappers that send an event and
 * its params through Reporter. Each call is tagged with the plugin name from PerformanceManager
 * and a fixed version string.
 */
package com.teltatra.sdk.allin.plugin.monitor.performance;

import com.teltatra.sdk.allin.base.allinbase.report.Reporter;

import java.util.List;
import java.util.Map;

/**
 * @Description: Performance上报数据
 */
public class PerformanceReport {
   /**
    * 设备信息上报
    */
   public static final String ALLIN_SDK_DEVICE_INFO = "allin_sdk_performance_deviceInfo";
   /**
    * 场景上报 enter:  进入场景
    * quit:   退出登录
    */
   public static final String ALLIN_SDK_SCENE = "allin_sdk_performance_scene";
   /**
    * 网络信息上报(游戏触发)
    */
   public static final String ALLIN_SDK_NETWORK = "allin_sdk_performance_network";
   /**
    * 网络信息上报
    */
   public static final String ALLIN_SDK_NETWORK_INFO = "allin_sdk_network_info";
   /**
    * 游戏扩展字段上报(游戏触发)
    */
   public static final String ALLIN_SDK_EXPAND = "allin_sdk_performance_expand";

   /**
    * ping 使用
    */
   public static final String ALLIN_SDK_NETWORK_PING = "allin_sdk_network_ping";

   public static void report(String event, Map<String, Object> params) {
      // Reads the plugin name from the PerformanceManager singleton on each call, which builds
      // that singleton if it does not exist yet.
      Reporter.report(PerformanceManager.get().getPluginName(), "3.6.0", event, params);
   }

   /**
    * 通过sdkId进行上报
    */
   public static void reportBySDKId(List<String> sdkIds, String event, Map<String, Object> params) {
      // A null or empty id list sends nothing; otherwise the same event and params go out once per
      // id, so three ids give three calls.
      if (sdkIds == null || sdkIds.isEmpty()) {
         return;
      }
      for (String sdkId : sdkIds) {
         Reporter.reportBySDKId(PerformanceManager.get().getPluginName(), "3.6.0", sdkId, event, params);
      }
   }
}
