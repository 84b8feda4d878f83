package com.kwai.video.hodor.util;

import android.content.Context;

public class HodorNetworkUtilsCached {

  public static boolean IsWifiConnected(Context appContext) {
    return NetworkUtils.isWifiConnected(appContext);
  }

  /**
   * The mobile network's label: "2G", "3G", "4G", "5G" or "UNKNOWN".
   */
  public static String getMobileType(Context appContext) {
    return NetworkUtils.getMobileType(appContext).second;
  }
}
