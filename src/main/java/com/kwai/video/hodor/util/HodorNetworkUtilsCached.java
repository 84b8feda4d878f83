package com.kwai.video.hodor.util;

import android.content.Context;

public class HodorNetworkUtilsCached {

  /**
   * Always returns false, whatever the context.
   */
  public static boolean IsWifiConnected(Context appContext) {
    return false;
  }

  /**
   * Always returns an empty string.
   */
  public static String getMobileType(Context appContext) {
    return "";
  }
}
