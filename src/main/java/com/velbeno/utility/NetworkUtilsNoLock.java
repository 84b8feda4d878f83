package com.velbeno.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network queries made straight to the system each time, without NetworkUtilsCached's lock or
 * cache. A missing service or a system error gives null.
 */
final class NetworkUtilsNoLock {

  private NetworkUtilsNoLock() {
  }

  @SuppressWarnings("deprecation")
  static NetworkInfo getActiveNetworkInfo(Context context) {
    ConnectivityManager manager = NetworkUtils.getConnectivityManager(context);
    if (manager == null) {
      return null;
    }
    try {
      return manager.getActiveNetworkInfo();
    } catch (Exception e) {
      return null;
    }
  }

  @SuppressWarnings("deprecation")
  static NetworkInfo getNetworkInfo(Context context, int networkType) {
    ConnectivityManager manager = NetworkUtils.getConnectivityManager(context);
    if (manager == null) {
      return null;
    }
    try {
      return manager.getNetworkInfo(networkType);
    } catch (Exception e) {
      return null;
    }
  }
}
