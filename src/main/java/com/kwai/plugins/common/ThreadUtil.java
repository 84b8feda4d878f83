package com.kwai.plugins.common;

/**
 * Background work of the plugins: runs on the app's shared pool (the SDK's ThreadUtil).
 */
public class ThreadUtil {

  public static void execute(Runnable runnable) {
    com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil.execute(runnable);
  }
}
