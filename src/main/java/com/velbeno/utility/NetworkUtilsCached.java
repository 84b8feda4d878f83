/*
 * All cached answers sit in static fields guarded by LOCK. Each query reuses its Entry while it is
 * fresh; otherwise it recomputes through NetworkUtilsNoLock or NetworkUtils and stores a new
 * Entry. Queries given a context call attach first, which remembers the application context and
 * registers a receiver whose broadcasts clear every entry. getNetworkInfo and
 * getCellularGeneration take no context, so they depend on an earlier attach or on
 * GlobalConfig.CONTEXT.
 */
package com.velbeno.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;

/**
 * The cached layer of NetworkUtils: each answer is kept until the network changes (the system's
 * connectivity or Wi-Fi broadcasts) or for at most CACHE_TIME_MS, so frequent callers do not each
 * make a system call. The Wi-Fi connection info is cached only when
 * NetworkUtils.setConnectionInfoCacheEnable(true) was set. Queries that take no context use the
 * one of an earlier call, else GlobalConfig.CONTEXT.
 */
final class NetworkUtilsCached {

  private static final String TAG = "NetworkUtilsCached";

  /**
   * For example, an entry made at 10000 ms is used up to 11999 ms and recomputed at 12000 ms.
   */
  static final long CACHE_TIME_MS = 2000;

  /**
   * The broadcast receiver's clear also takes this lock, so a reset never interleaves with a
   * lookup.
   */
  private static final Object LOCK = new Object();

  private static Context sContext;
  /**
   * Reset to false when the context changes, and left false after a failed registration, so the
   * next attach tries again.
   */
  private static boolean sReceiverRegistered;

  private static Entry<NetworkInfo> sActiveNetworkInfo;
  /**
   * Keyed by network type. clear empties all of them together.
   */
  private static final SparseArray<Entry<NetworkInfo>> sNetworkInfos = new SparseArray<>();
  private static Entry<String> sActiveNetworkGeneration;
  private static Entry<String> sCellularGeneration;
  private static Entry<String> sNetworkTypeForAzeroth;
  private static Entry<WifiInfo> sConnectionInfo;

  private NetworkUtilsCached() {
  }

  /**
   * A null value is cached like any other, so a null answer is not asked again until the entry
   * goes stale.
   */
  private static final class Entry<T> {
    final T value;
    final long time;

    Entry(T value) {
      this.value = value;
      // elapsedRealtime is monotonic, so changes to the wall clock do not affect freshness.
      this.time = SystemClock.elapsedRealtime();
    }

    boolean fresh() {
      return SystemClock.elapsedRealtime() - time < CACHE_TIME_MS;
    }
  }

  static NetworkInfo getActiveNetworkInfo(Context context) {
    synchronized (LOCK) {
      attach(context);
      if (sActiveNetworkInfo == null || !sActiveNetworkInfo.fresh()) {
        sActiveNetworkInfo = new Entry<>(NetworkUtilsNoLock.getActiveNetworkInfo(context));
      }
      return sActiveNetworkInfo.value;
    }
  }

  static NetworkInfo getNetworkInfo(int networkType) {
    synchronized (LOCK) {
      Context context = context();
      // Without any context, null is returned and nothing is cached.
      if (context == null) {
        return null;
      }
      Entry<NetworkInfo> entry = sNetworkInfos.get(networkType);
      if (entry == null || !entry.fresh()) {
        entry = new Entry<>(NetworkUtilsNoLock.getNetworkInfo(context, networkType));
        sNetworkInfos.put(networkType, entry);
      }
      return entry.value;
    }
  }

  static String getActiveNetworkGeneration(Context context) {
    // Read before taking the lock; LOCK is reentrant anyway. While the generation entry is fresh,
    // it is returned whatever info was just read.
    NetworkInfo info = getActiveNetworkInfo(context);
    synchronized (LOCK) {
      if (sActiveNetworkGeneration == null || !sActiveNetworkGeneration.fresh()) {
        sActiveNetworkGeneration = new Entry<>(NetworkUtils.getNetworkGeneration(context, info));
      }
      return sActiveNetworkGeneration.value;
    }
  }

  static String getCellularGeneration() {
    synchronized (LOCK) {
      Context context = context();
      if (context == null) {
        // This fallback is not cached, so a later call with a context computes the real value.
        return NetworkUtils.MOBILE_NETWORK_NOT_FOUND;
      }
      if (sCellularGeneration == null || !sCellularGeneration.fresh()) {
        sCellularGeneration = new Entry<>(NetworkUtils.getCellularGenerationInternal(context));
      }
      return sCellularGeneration.value;
    }
  }

  static String getNetworkTypeForAzeroth(Context context) {
    synchronized (LOCK) {
      attach(context);
      if (sNetworkTypeForAzeroth == null || !sNetworkTypeForAzeroth.fresh()) {
        sNetworkTypeForAzeroth = new Entry<>(NetworkUtils.getNetworkTypeForAzerothForce(context));
      }
      return sNetworkTypeForAzeroth.value;
    }
  }

  /**
   * Null when the context is null or Wi-Fi is unavailable.
   */
  static WifiInfo getConnectionInfo(Context context) {
    // When caching is off, the query runs without the lock and without attach.
    if (context == null) {
      return null;
    }
    if (!NetworkUtils.isConnectionInfoCacheEnable()) {
      return queryConnectionInfo(context);
    }
    synchronized (LOCK) {
      attach(context);
      if (sConnectionInfo == null || !sConnectionInfo.fresh()) {
        sConnectionInfo = new Entry<>(queryConnectionInfo(context));
      }
      return sConnectionInfo.value;
    }
  }

  private static WifiInfo queryConnectionInfo(Context context) {
    try {
      WifiManager manager = (WifiManager) context.getApplicationContext()
          .getSystemService(Context.WIFI_SERVICE);
      return manager == null ? null : manager.getConnectionInfo();
    } catch (Exception e) {
      Log.e(TAG, "getConnectionInfo: ", e);
      return null;
    }
  }

  private static Context context() {
    // sContext is only ever set by attach.
    return sContext != null ? sContext : GlobalConfig.CONTEXT;
  }

  /**
   * Keeps the application context and, once, listens for network changes to drop the cache.
   */
  private static void attach(Context context) {
    if (context == null) {
      return;
    }
    // The application context is kept so that the stored reference and the receiver are not tied
    // to a shorter-lived context. The given context is used when getApplicationContext returns
    // null.
    Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    // A different context, compared by identity, drops every entry and causes a new registration.
    if (sContext != app) {
      sContext = app;
      sReceiverRegistered = false;
      clear();
    }
    if (sReceiverRegistered) {
      return;
    }
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        // The broadcast arrives on the main thread, so it locks before clearing.
        synchronized (LOCK) {
          clear();
        }
      }
    };
    try {
      // From API 33 the flag overload is called with RECEIVER_EXPORTED; older versions use the
      // two-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
      } else {
        app.registerReceiver(receiver, filter);
      }
      // Set only after registration succeeds. A failure is logged, and the next attach tries
      // again.
      sReceiverRegistered = true;
    } catch (Exception e) {
      Log.e(TAG, "registerReceiver: ", e);
    }
  }

  /**
   * Callers hold LOCK. The nulls make every next query recompute.
   */
  private static void clear() {
    sActiveNetworkInfo = null;
    sNetworkInfos.clear();
    sActiveNetworkGeneration = null;
    sCellularGeneration = null;
    sNetworkTypeForAzeroth = null;
    sConnectionInfo = null;
  }
}
