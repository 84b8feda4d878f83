/*
 * Reads the device's connection state through Android system services and maps it to Hodor codes.
 * getMobileNetworkType queries the telephony network type and lets adjustNetworkType refine it
 * from the service state. It then sorts the result into a (code, label) pair whose code matches
 * the HodorMobileType_ constants, and convertMobileNetworkTypePair maps a label back to the same
 * pair. isWifiConnected goes through getNetworkInfo and getConnectivityManager. Exceptions from
 * the system-service queries are mostly swallowed and come out as UNKNOWN, null or false.
 */
package com.kwai.video.hodor.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import com.kwai.video.hodor.reflect.JavaCalls;
import com.velbeno.utility.RomUtils;

import java.lang.reflect.Method;
import java.util.Arrays;

import timber.log.Timber;

public class NetworkUtils {
  public static final int HodorMobileType_UNKNOWN = 0;
  public static final int HodorMobileType_MOBILE_2G = 1;
  public static final int HodorMobileType_MOBILE_3G = 2;
  public static final int HodorMobileType_MOBILE_4G = 3;
  public static final int HodorMobileType_MOBILE_5G = 4;

  private static final int NETWORK_TYPE_LTE_CA = 19;
  private static final int NETWORK_TYPE_NR = 20;

  public @interface HodorMobileType {
  }

  /**
   * 获取当前的移动网络类型.
   * 请不要将耗时函数放入这个函数去执行
   */

  public static @HodorMobileType
  Pair<Integer, String> getMobileType(Context context) {
    return getMobileNetworkType(context);
  }

  /**
   * The pair of a label that getMobileNetworkType gives (labels in code order); any other label
   * is UNKNOWN.
   */
  public static Pair<Integer, String> convertMobileNetworkTypePair(String type) {
    // The index in this list is the code: "4G" sits at 3, giving (3, "4G"), which equals
    // HodorMobileType_MOBILE_4G. "UNKNOWN" (index 0) and any unlisted label or null (index -1) all
    // fall to the UNKNOWN pair.
    int code = Arrays.asList("UNKNOWN", "2G", "3G", "4G", "5G").indexOf(type);
    return code > 0 ? Pair.create(code, type) : Pair.create(HodorMobileType_UNKNOWN, "UNKNOWN");
  }

  public static Pair<Integer, String> getMobileNetworkType(Context context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    int mobileType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    // With no telephony service, mobileType stays NETWORK_TYPE_UNKNOWN and the switch yields
    // UNKNOWN.
    if (tm != null) {
      try {
        mobileType = tm.getNetworkType();
        mobileType = adjustNetworkType(context, mobileType);
        Timber.d("[NetworkMonitor.getMobileType]mobileType:%d", mobileType);
      } catch (SecurityException e) {
        // ignore
        e.printStackTrace();
      } catch (RuntimeException e) {
        // SecurityException is a RuntimeException, so its catch must come first. It falls through
        // to the switch with the type read so far, while any other runtime failure returns UNKNOWN
        // at once.
        Timber.w("[NetworkMonitor.getMobileType]fail, exception:%s",
                Log.getStackTraceString(e));

        return Pair.create(HodorMobileType_UNKNOWN, "UNKNOWN");
      }
    }

    // Many raw codes fold into one generation bucket. Any value not listed here maps to UNKNOWN,
    // including one copied from the vendor call in adjustNetworkType.
    switch (mobileType) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_IDEN:
      case TelephonyManager.NETWORK_TYPE_GSM:
        return Pair.create(HodorMobileType_MOBILE_2G, "2G");

      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
      case 17:
        return Pair.create(HodorMobileType_MOBILE_3G, "3G");

      case TelephonyManager.NETWORK_TYPE_LTE:
      case NETWORK_TYPE_LTE_CA:
      case 18:
        return Pair.create(HodorMobileType_MOBILE_4G, "4G");

      // Reached when adjustNetworkType raised the type or when the telephony service reports this
      // value itself.
      case NETWORK_TYPE_NR:
        return Pair.create(HodorMobileType_MOBILE_5G, "5G");

      case TelephonyManager.NETWORK_TYPE_UNKNOWN:
      default:
        return Pair.create(HodorMobileType_UNKNOWN, "UNKNOWN");
    }
  }

  private static int adjustNetworkType(Context context, int mobileType) {
    // Refinement needs API 26 or later and a granted READ_PHONE_STATE permission; otherwise the
    // type from getNetworkType comes back unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (context.checkSelfPermission("android.permission.READ_PHONE_STATE") ==
              PackageManager.PERMISSION_GRANTED) {

        // Any exception in this block is swallowed, leaving mobileType as last assigned.
        try {
          TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
          if (tm == null) {
            return mobileType;
          } else {
            ServiceState serviceState = null;
            int subId = getSubId();
            // -1 comes from getSubId below API 24 or from the platform when there is no default
            // data subscription, so the default service state is used.
            if (subId == -1) {
              serviceState = tm.getServiceState();
            } else {
              try {
                // The per-subscription lookup is reached by reflection; if it is missing or
                // throws, the default service state is used instead.
                Method declaredMethod = TelephonyManager.class
                        .getDeclaredMethod("getServiceStateForSubscriber", int.class);
                declaredMethod.setAccessible(true);
                serviceState = (ServiceState) declaredMethod.invoke(tm, subId);
              } catch (Throwable ignore) {
                serviceState = tm.getServiceState();
              }
            }

            // Without a service state there is nothing to refine.
            if (serviceState == null) {
              return mobileType;
            }

            // On EMUI the vendor value replaces the type only when it is non-null. On other
            // systems the type can only be raised to NR, never lowered.
            if (RomUtils.isEmui()) {
              Integer configRadioTech = JavaCalls.callStaticMethod("com.huawei.android.telephony.ServiceStateEx",
                      "getConfigRadioTechnology", serviceState);
              if (configRadioTech != null) {
                mobileType = configRadioTech;
              }

            } else {
              if (isServiceState5GAvailable(serviceState.toString())) {
                mobileType = NETWORK_TYPE_NR;
              }
            }
          }
        } catch (Exception ignore) {
        }
      }
    }

    return mobileType;

  }

  private static boolean isServiceState5GAvailable(String service) {
    // Matches the text of ServiceState.toString(), so the result depends on the platform's string
    // format: "nrState=CONNECTED" counts as available, while any other nrState value besides
    // NOT_RESTRICTED does not.
    return service.contains("nrState=NOT_RESTRICTED") ||
            service.contains("nrState=CONNECTED");
  }

  private static int getSubId() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return SubscriptionManager.getDefaultDataSubscriptionId();
    }

    return -1;

  }


  /**
   * 检测wifi是否已经连接上
   */
  public static boolean isWifiConnected(Context context) {
    NetworkInfo networkInfo = getNetworkInfo(context, ConnectivityManager.TYPE_WIFI);
    // False when the manager is missing, the query throws or no Wi-Fi info is returned.
    return networkInfo != null && networkInfo.isConnected();
  }


  public static NetworkInfo getNetworkInfo(Context context, int networkType) {
    ConnectivityManager manager = getConnectivityManager(context);
    if (manager == null) {
      return null;
    }
    NetworkInfo networkInfo = null;
    try {
      // Exceptions from the query are swallowed and reported as null.
      networkInfo = manager.getNetworkInfo(networkType);
    } catch (Exception e) {
      // ignore
    }

    return networkInfo;
  }


  private static ConnectivityManager getConnectivityManager(Context context) {
    // Prefers the application context and falls back to the given one when it is null.
    Context app = context.getApplicationContext();
    if (app == null) {
      app = context;
    }

    ConnectivityManager manager = null;
    try {
      manager = (ConnectivityManager)
              app.getSystemService(Context.CONNECTIVITY_SERVICE);
    } catch (Exception e) {
      // ignore
    }

    return manager;
  }

}
