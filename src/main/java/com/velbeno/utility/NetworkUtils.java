/*
 * Answers questions about the device's connectivity: whether a network is up, its type or
 * generation label, cellular signal strength, operator codes, SIM operator names, and URL host, IP
 * and encoding helpers. Network-info lookups go to NetworkUtilsCached, or to NetworkUtilsNoLock
 * when a caller passes the no-lock flag. Cellular generation comes from TelephonyManager, adjusted
 * by ServiceState to detect 5G, and turned into labels such as "4g" or "5g(nsa)". Two volatile
 * flags are loaded from SharedPreferences when the class initializes and can be changed at
 * runtime. The network-type cache flag sends generation queries to the cached helper.
 */
package com.velbeno.utility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kwai.performance.fluency.ipcproxy.lib.BinderProxy;
import com.velbeno.utility.persistent.Preferences;
import com.velbeno.utility.reflect.JavaCalls;
import com.velbeno.utility.uri.Uri;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Locale;

public final class NetworkUtils {

  public static final String TAG = "UtilityBaseNetworkUtils";

  public static final String MOBILE_NETWORK_NOT_FOUND = "Notfound";
  public static final String NONE_NETWORK_NAME = "unknown";

  public static final String MOBILE_NETWORK_2G = "2g";
  public static final String MOBILE_NETWORK_3G = "3g";
  public static final String MOBILE_NETWORK_4G = "4g";
  public static final String MOBILE_NETWORK_5G = "5g";

  /**
   * Only getCellularGenerationInternal returns these two labels; the other mappers return the
   * plain "5g" label for NR.
   */
  public static final String MOBILE_NETWORK_5G_NSA = "5g(nsa)";
  public static final String MOBILE_NETWORK_5G_SA = "5g(sa)";

  /**
   * Local copies of these type codes let the switch statements below match them as case labels
   * next to the platform constants.
   */
  private static final int NETWORK_TYPE_LTE_CA = 19;
  private static final int NETWORK_TYPE_NR = 20;
  /**
   * When true, getActiveNetworkGeneration, getCellularGeneration and getNetworkTypeForAzeroth
   * answer from NetworkUtilsCached instead of querying the system.
   */
  private static volatile boolean sOpenNetworkTypeCache;
  /**
   * Changes the flag for this process at once and persists it with apply(), so the static
   * initializer reads the new value on the next process start. The preference file and the key
   * share one name.
   */
  public static void setOpenNetworkTypeCache(boolean open) {
    sOpenNetworkTypeCache = open;
    Log.d(TAG, "setOpenNetworkTypeCache: " + sOpenNetworkTypeCache);
    final SharedPreferences prefs = Preferences.obtain(GlobalConfig.CONTEXT, OPEN_NETWORK_CACHE);
    prefs.edit().putBoolean(OPEN_NETWORK_CACHE, open).apply();
  }
  private static final String OPEN_NETWORK_CACHE = "OpenNetworkTypeCache";
  public static boolean isOpenNetworkTypeCache() {
    return sOpenNetworkTypeCache;
  }

  private static final String ENABLE_CONNECTION_INFO_CACHE =
      "ENABLE_CONNECTION_INFO_CACHE";

  /**
   * Stored and persisted like the network-type cache flag, but it defaults to false when nothing
   * has been saved.
   */
  private static volatile boolean sConnectionInfoCacheEnable;

  /**
   * The parameter shadows the field, so the class-qualified name is needed to assign the static
   * field.
   */
  public static void setConnectionInfoCacheEnable(boolean sConnectionInfoCacheEnable) {
    NetworkUtils.sConnectionInfoCacheEnable = sConnectionInfoCacheEnable;
    SharedPreferences prefs = Preferences.obtain(GlobalConfig.CONTEXT, ENABLE_CONNECTION_INFO_CACHE);
    prefs.edit().putBoolean(ENABLE_CONNECTION_INFO_CACHE, sConnectionInfoCacheEnable).apply();
  }

  /**
   * Package-private read access to the flag; it returns only the in-memory value and does not
   * reread preferences.
   */
  static boolean isConnectionInfoCacheEnable() {
    return sConnectionInfoCacheEnable;
  }

  static {
    // If reading preferences throws, for example because GlobalConfig.CONTEXT is not yet usable,
    // the error is logged and both flags keep the JVM default of false instead of the preference
    // defaults.
    try {
      final SharedPreferences prefs = Preferences.obtain(GlobalConfig.CONTEXT, OPEN_NETWORK_CACHE);
      // With no saved value, the network-type cache is on by default.
      sOpenNetworkTypeCache = prefs.getBoolean(OPEN_NETWORK_CACHE, true);
      Log.d(TAG, "sOpenNetworkTypeCache is: " + sOpenNetworkTypeCache);

      final SharedPreferences cachePrefs = Preferences.obtain(
          GlobalConfig.CONTEXT, ENABLE_CONNECTION_INFO_CACHE);
      sConnectionInfoCacheEnable = cachePrefs.getBoolean(ENABLE_CONNECTION_INFO_CACHE, false);
    } catch (Exception e) {
      Log.e(TAG, "static initializer: ", e);
    }
  }

  private NetworkUtils() {
  }

  /**
   * Connected means the delegate returned a non-null NetworkInfo whose isConnected() is true; a
   * null result counts as disconnected.
   */
  public static boolean isNetworkConnected(@NonNull Context context, boolean noLockOptimize) {
    final NetworkInfo info = getActiveNetworkInfo(context, noLockOptimize);
    return info != null && info.isConnected();
  }

  public static boolean isNetworkConnected(@NonNull Context context) {
    return isNetworkConnected(context, false);
  }

  public static NetworkInfo getActiveNetworkInfo(Context context) {
    return getActiveNetworkInfo(context, false);
  }

  /**
   * Chooses the source: true goes to NetworkUtilsNoLock with the context, and false goes to
   * NetworkUtilsCached. The single-argument overload and most callers in this class use false.
   */
  public static NetworkInfo getActiveNetworkInfo(
      @NonNull Context context, boolean noLockOptimize) {
    return noLockOptimize ? NetworkUtilsNoLock.getActiveNetworkInfo(context)
        : NetworkUtilsCached.getActiveNetworkInfo(context);
  }

  public static NetworkInfo getNetworkInfo(@NonNull Context context, int networkType) {
    return getNetworkInfo(context, networkType, false);
  }

  /**
   * The cached path does not receive the context, so only the no-lock path depends on the context
   * passed here.
   */
  public static NetworkInfo getNetworkInfo(
      @NonNull Context context, int networkType, boolean noLockOptimize) {
    return noLockOptimize ? NetworkUtilsNoLock.getNetworkInfo(context, networkType)
        : NetworkUtilsCached.getNetworkInfo(networkType);
  }

  public static String getActiveNetworkTypeName(@NonNull Context context) {
    NetworkInfo info = getActiveNetworkInfo(context);
    return getNetworkTypeName(info);
  }

  /**
   * Mobile networks yield the subtype name, such as LTE, or the type name when the subtype is
   * empty; Wi-Fi yields the type name. Null info and any other transport, such as Ethernet, yield
   * "unknown".
   */
  static String getNetworkTypeName(@Nullable NetworkInfo info) {
    if (info != null) {
      final int type = info.getType();
      if (type == ConnectivityManager.TYPE_MOBILE) {
        final String subtypeName = info.getSubtypeName();
        return TextUtils.isEmpty(subtypeName) ? info.getTypeName() : subtypeName;
      } else if (type == ConnectivityManager.TYPE_WIFI) {
        return info.getTypeName();
      }
    }
    return NONE_NETWORK_NAME;
  }

  /**
   * With the cache flag on, the whole answer comes from NetworkUtilsCached; otherwise the active
   * NetworkInfo is classified by getNetworkGeneration.
   */
  @SuppressWarnings("deprecation")
  public static String getActiveNetworkGeneration(@NonNull Context context) {
    if (sOpenNetworkTypeCache) {
      return NetworkUtilsCached.getActiveNetworkGeneration(context);
    } else {
      return getNetworkGeneration(context, getActiveNetworkInfo(context));
    }
  }

  /**
   * Mobile delegates to getCellularGeneration, which may itself use the cache. Wi-Fi returns the
   * NetworkInfo type name instead of a generation, and anything else returns "unknown".
   */
  @SuppressWarnings("deprecation")
  static String getNetworkGeneration(@NonNull Context context, @Nullable NetworkInfo info) {
    if (info != null) {
      final int type = info.getType();
      if (type == ConnectivityManager.TYPE_MOBILE) {
        return getCellularGeneration(context);
      } else if (type == ConnectivityManager.TYPE_WIFI) {
        return info.getTypeName();
      }
    }
    return NONE_NETWORK_NAME;
  }

  public static boolean isMobileNetworkConnected(Context context) {
    return isMobileNetworkConnected(context, false);
  }

  /**
   * noLock picks the same delegate as in getNetworkInfo; isWifiConnected always uses the cached
   * path.
   */
  public static boolean isMobileNetworkConnected(Context context, boolean noLock) {
    NetworkInfo info = getNetworkInfo(context, ConnectivityManager.TYPE_MOBILE, noLock);
    return info != null && info.isConnected();
  }

  public static boolean isWifiConnected(Context context) {
    NetworkInfo info = getNetworkInfo(context, ConnectivityManager.TYPE_WIFI);
    return info != null && info.isConnected();
  }

  static ConnectivityManager getConnectivityManager(@NonNull Context context) {
    final Context appContext = context.getApplicationContext();
    // The application context is preferred so the system service is not tied to a short-lived
    // component context.
    context = appContext != null ? appContext : context;
    // Any exception from getSystemService becomes null, so callers must handle a null manager.
    try {
      return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns the SSID from the cached WifiInfo as reported, or null when no connection info is
   * available.
   */
  @Nullable
  public static String getCurrentWifiName(Context context) {
    final WifiInfo info = NetworkUtilsCached.getConnectionInfo(context);
    return info != null ? info.getSSID() : null;
  }

  /**
   * Never returns null: both a missing WifiInfo and an empty BSSID become "".
   */
  @NonNull
  public static String getCurrentWifiBSSID(Context context) {
    final WifiInfo info = NetworkUtilsCached.getConnectionInfo(context);
    return (info != null && !TextUtils.isEmpty(info.getBSSID())) ? info.getBSSID() : "";
  }

  /**
   * Every failure returns false, including a missing method, a missing permission, a null service,
   * or a null reflective result that cannot be unboxed.
   */
  @SuppressWarnings({"ConstantConditions", "JavaZoneInspection"})
  public static boolean getMobileDataState(@NonNull Context context) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        // Before Android O the state is read by calling the ConnectivityManager method of that
        // name reflectively through JavaCalls.
        return (boolean) JavaCalls.callMethod(getConnectivityManager(context),
            "getMobileDataEnabled");
      } else {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Prefers the SIM operator name; otherwise maps the SIM operator code to a carrier name.
   * @see TelephonyManager#getSimOperatorName()
   * @param context cannot be null
   * @return operator name
   */
  @Deprecated
  @SuppressWarnings({"ConstantConditions", "JavaZoneInspection"})
  public static String getIsp(@NonNull Context context) {
    try {
      // Both values come from BinderProxy before any check, so the operator name is preferred
      // whenever it is non-empty.
      String operatorId = BinderProxy.getSimOperator();
      String ispName = BinderProxy.getSimOperatorName();
      if (!TextUtils.isEmpty(ispName)) {
        return ispName;
      }
      // The code is used only when the name is empty: the listed codes map to fixed labels, any
      // other code is returned unchanged, and a null code gives "".
      if (operatorId != null) {
        if (operatorId.equals("46000")
            || operatorId.equals("46002")
            || operatorId.equals("46007")) {
          return "中国移动";
        } else if (operatorId.equals("46001") || operatorId.equals("46009")) {
          return "中国联通";
        } else if (operatorId.equals("46003")) {
          return "中国电信";
        } else {
          return operatorId;
        }
      }
      return "";
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Maps the SIM operator code to a carrier name, falling back to the SIM operator name.
   */
  public static String getIspV2(Context context) {
    try {
      // Reverses the order used by getIsp: the operator code is checked first and the name is used
      // only for codes not listed. The third group also accepts two codes that getIsp does not.
      String operatorId = BinderProxy.getSimOperator();
      if (operatorId != null) {
        if (operatorId.equals("46000")
            || operatorId.equals("46002")
            || operatorId.equals("46007")) {
          return "中国移动";
        } else if (operatorId.equals("46001") || operatorId.equals("46009")) {
          return "中国联通";
        } else if (operatorId.equals("46003") || operatorId.equals("46005") || operatorId.equals("46011")) {
          return "中国电信";
        } else {
          // An unlisted code returns the SIM operator name, which may be empty or null, rather
          // than the code itself.
          return BinderProxy.getSimOperatorName();
        }
      }
      return "";
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Same as {@link #getCellularGeneration(Context)}.
   *
   * @param context cannot be null
   * @return see {@link #getCellularGeneration(Context)}
   */
  @SuppressWarnings({"ConstantConditions", "deprecation", "JavaZoneInspection"})
  public static String getNetworkType(@NonNull Context context) {
    return getCellularGeneration(context);
  }

  /**
   * Form: 2g, 3g, 4g..., not exists for Wi-Fi.
   * Map from {@link TelephonyManager#NETWORK_TYPE_GSM} etc.
   * If not found {@link #MOBILE_NETWORK_NOT_FOUND} will be returned.
   */
  @SuppressWarnings({"ConstantConditions", "JavaZoneInspection"})
  public static String getCellularGeneration(@NonNull Context context) {
    // With the cache flag on, the context is not used at all.
    if (sOpenNetworkTypeCache) {
      return NetworkUtilsCached.getCellularGeneration();
    }
    return getCellularGenerationInternal(context);
  }

  @SuppressWarnings({"ConstantConditions", "JavaZoneInspection"})
  static String getCellularGenerationInternal(@NonNull Context context) {
    // From Android Q, reading the network type needs READ_PHONE_STATE, so without it the
    // generation is taken from the mobile NetworkInfo subtype.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
        != PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "getCellularGenerationInternal: NO READ_PHONE_STATE PERMISSION");
      return getCellularGenerationV2(context);
    }
    final TelephonyManager manager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (manager == null) {
      return "";
    }
    // The raw type is kept because it decides NSA versus SA. For example, raw LTE (13) adjusted to
    // NR (20) gives "5g(nsa)", while a raw type that is already 20 gives "5g(sa)".
    final int originNetworkType = safeGetNetworkType(manager);
    final int adjustNetworkType = adjustNetworkType(context, originNetworkType);
    if (adjustNetworkType == NETWORK_TYPE_NR) {
      // NR: NSA or SA
      return (originNetworkType == TelephonyManager.NETWORK_TYPE_LTE)
          ? MOBILE_NETWORK_5G_NSA : MOBILE_NETWORK_5G_SA;
    }
    // Every other adjusted type goes through the shared mapping, so unknown codes, including 0
    // from safeGetNetworkType, give "Notfound".
    return convertToNetworkGeneration(adjustNetworkType);
  }

  /**
   * Returns "Notfound" unless mobile data is connected; otherwise it maps
   * NetworkInfo.getSubtype(), which holds the same codes as TelephonyManager network types.
   */
  private static String getCellularGenerationV2(@NonNull Context context) {
    NetworkInfo info = getNetworkInfo(context, ConnectivityManager.TYPE_MOBILE);
    if (info == null || !info.isConnected()) {
      return MOBILE_NETWORK_NOT_FOUND;
    }
    return convertToNetworkGeneration(info.getSubtype());
  }

  /**
   * Reports NETWORK_TYPE_NR (20) when the service state shows an available NR connection,
   * which covers both 5G NSA and 5G SA.
   * @see <a href="https://android.googlesource.com/platform/frameworks/base/+/master/core/java/android/telephony/ServiceState.java#257">...</a>
   */
  @SuppressLint("all")
  private static int adjustNetworkType(Context context, int originNetworkType) {
    // The original type is returned unchanged when the SDK is below O, READ_PHONE_STATE is
    // missing, the manager or state is null, or any exception is thrown.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
          == PackageManager.PERMISSION_GRANTED) {
        final TelephonyManager manager = (TelephonyManager)
            context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
          return originNetworkType;
        }
        // -1 is the value below Android N and also the platform's invalid subscription id; either
        // way the default getServiceState() is used.
        final int subId = getSubId();
        ServiceState state;
        if (subId == -1) {
          state = manager.getServiceState();
        } else {
          // Reads the state for the default data subscription through a reflective call to the
          // hidden per-subscriber method; any Throwable falls back to the default service state.
          try {
            Method m = TelephonyManager.class.getDeclaredMethod(
                "getServiceStateForSubscriber", int.class);
            m.setAccessible(true);
            state = (ServiceState) m.invoke(manager, subId);
          } catch (Throwable t) {
            // getServiceStateForSubscriber not exists or permission denied
            state = manager.getServiceState();
          }
        }
        if (state == null) {
          return originNetworkType;
        }
        // When RomUtils.isEmui() is true, the type comes from a static vendor method given the
        // state, and the substring test is skipped; a null result keeps the original type.
        if (RomUtils.isEmui()) {
          Integer huaweiNetworkType = JavaCalls.callStaticMethod(
              "com.huawei.android.telephony.ServiceStateEx",
              "getConfigRadioTechnology", state);
          return huaweiNetworkType == null ? originNetworkType : huaweiNetworkType;
        } else {
          // A match raises the type to NR, and getCellularGenerationInternal then decides NSA
          // versus SA from the raw type.
          if (isServiceState5GAvailable(state.toString())) {
            return NETWORK_TYPE_NR;
          } else {
            return originNetworkType;
          }
        }
      }
    } catch (Exception ignored) {
    }
    return originNetworkType;
  }

  /**
   * Works on the text of ServiceState.toString(), so it depends on the platform printing nrState
   * in this key=value form.
   */
  private static boolean isServiceState5GAvailable(String s) {
    return s.contains("nrState=NOT_RESTRICTED")
        || s.contains("nrState=CONNECTED");
  }

  @SuppressWarnings({"ConstantConditions"})
  private static int getSubId() {
    // getDefaultDataSubscriptionId exists only from Android N, so earlier versions get -1.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
        SubscriptionManager.getDefaultDataSubscriptionId() : -1;
  }

  @SuppressWarnings({"ConstantConditions", "JavaZoneInspection"})
  public static String getHost(@NonNull String url) {
    try {
      // Lowercasing with Locale.US keeps results independent of the device locale. Any failure,
      // including a URL with no host that makes getHost() null, is rethrown as a RuntimeException
      // carrying the URL.
      return Uri.parse(url).getHost().toLowerCase(Locale.US);
    } catch (Exception e) {
      throw new RuntimeException("Illegal url:" + url, e);
    }
  }

  /** Same as {@link #getHost(String)}, but returns null on failure. */
  @Nullable
  @SuppressWarnings("unused")
  public static String getHostWithoutException(String url) {
    // Catches Throwable, so any error from getHost, not only its RuntimeException, becomes null
    // after printing the stack trace.
    try {
      return getHost(url);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  @SuppressWarnings({"ConstantConditions", "deprecation"})
  @Nullable
  public static String getIp(@NonNull String url) {
    // Null or empty input returns "" without parsing or resolving.
    if (TextUtils.isEmpty(url)) {
      return "";
    }
    try {
      // InetAddress.getByName can block while it resolves the host. Any failure in parsing or
      // resolution returns "" instead of throwing.
      InetAddress address = InetAddress.getByName(getHost(url));
      return address.getHostAddress();
    } catch (Throwable tr) {
      tr.printStackTrace();
    }
    return "";
  }

  @SuppressWarnings({"ConstantConditions", "deprecation"})
  public static String encode(@NonNull String url) {
    try {
      // Form encoding with UTF-8, so "a b&c" becomes "a+b%26c". Java requires UTF-8 support, so
      // the wrapped exception is not expected.
      return URLEncoder.encode(url, "utf-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Error encoding url", e);
    }
  }

  /** Same as {@link #encode(String)}, but returns null on failure. */
  @Nullable
  @SuppressWarnings("unused")
  public static String encodeWithoutException(String url) {
    try {
      return encode(url);
    } catch (Throwable tr) {
      tr.printStackTrace();
    }
    return null;
  }

  @SuppressWarnings({"ConstantConditions", "deprecation"})
  public static String decode(@NonNull String url) {
    try {
      // The inverse of encode: "a+b%26c" decodes back to "a b&c". Malformed escapes throw
      // IllegalArgumentException, which is not caught here.
      return URLDecoder.decode(url, "utf-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Error decoding url", e);
    }
  }

  /** Same as {@link #decode(String)}, but returns null on failure. */
  @Nullable
  @SuppressWarnings("unused")
  public static String decodeWithoutException(String url) {
    try {
      return decode(url);
    } catch (Throwable tr) {
      tr.printStackTrace();
    }
    return null;
  }

  /**
   * Get the Wi-Fi rssi.
   * @return the Wi-Fi rssi, or Integer.MAX_VALUE if no connection info is available
   */
  @SuppressWarnings({"ConstantConditions", "JavaZoneInspection"})
  public static int getWifiRssi(@Nullable Context context) {
    // Integer.MAX_VALUE is the marker for no reading; the same marker is passed to getRssi
    // listeners.
    final WifiInfo info = NetworkUtilsCached.getConnectionInfo(context);
    return info != null ? info.getRssi() : Integer.MAX_VALUE;
  }

  /**
   * Get the Rssi of the connected network.
   * Reports Integer.MAX_VALUE when no value can be obtained.
   */
  public static void getRssi(@NonNull final Context context,
                             @NonNull final NetworkRssiFetchListener listener) {
    // Wi-Fi is checked first and answered synchronously on the caller's thread with isCellular
    // false.
    if (isWifiConnected(context)) {
      listener.onFetchFinish(getWifiRssi(context), false);
      return;
    }

    // With neither Wi-Fi nor mobile connected, the listener gets the marker value at once, still
    // with isCellular false.
    if (!isMobileNetworkConnected(context)) {
      listener.onFetchFinish(Integer.MAX_VALUE, false);
      return;
    }

    // The PhoneStateListener is registered from the UI thread, and the result arrives later
    // through onFetchFinish with isCellular true.
    Utils.runOnUiThread(new Runnable() {
      @SuppressLint("MissingPermission")
      @Override
      public void run() {
        final TelephonyManager manager = (TelephonyManager)
            context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
          manager.listen(new PhoneStateListener() {
            // Counts callbacks, because more signal updates may already be queued when the
            // listener unregisters itself.
            int mCallbackTimes;
            @SuppressLint("NewApi")
            @SuppressWarnings({"ConstantConditions", "deprecation"})
            @Override
            public void onSignalStrengthsChanged(SignalStrength strength) {
              // Avoid the listener from working over and over again
              manager.listen(this, PhoneStateListener.LISTEN_NONE);

              // Only report the first callback
              if (mCallbackTimes > 0) {
                return;
              } else {
                mCallbackTimes += 1;
              }

              // The current network type, not the SignalStrength object, decides which value is
              // reported; LTE is tested before the GSM flag.
              int networkType = safeGetNetworkType(manager);
              if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                String ssString = strength.toString();
                // The LTE value is parsed from the space-separated text of SignalStrength. A token
                // that is not a number leaves the marker Integer.MAX_VALUE.
                final String[] parts = ssString == null ?
                    null : ssString.split(" ");
                int rsrp = Integer.MAX_VALUE;
                try {
                  // index 9 holds the LTE RSRP
                  rsrp = Integer.parseInt(parts[9]);
                } catch (NumberFormatException e) {
                  e.printStackTrace();
                }
                listener.onFetchFinish(rsrp, true);
              } else if (strength.isGsm()) {
                int asu = strength.getGsmSignalStrength();
                // An ASU of 99 is treated as no reading and reported as the marker value.
                if (asu == 99) {
                  listener.onFetchFinish(Integer.MAX_VALUE, true);
                } else {
                  // Converts ASU to dBm linearly: an ASU of 31 gives 31 * 2 - 113 = -51, and an
                  // ASU of 0 gives -113.
                  final int dbm = asu * 2 - 113;
                  listener.onFetchFinish(dbm, true);
                }
              } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
                  || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
                  || networkType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                // The three EVDO types report the EVDO dBm; any other non-GSM type falls to the
                // CDMA dBm below.
                listener.onFetchFinish(strength.getEvdoDbm(), true);
              } else {
                listener.onFetchFinish(strength.getCdmaDbm(), true);
              }
              super.onSignalStrengthsChanged(strength);
            }
          }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (Exception e) {
          // A failure to register, including a null TelephonyManager, is reported once as the
          // marker value with isCellular true.
          listener.onFetchFinish(Integer.MAX_VALUE, true);
          e.printStackTrace();
        }
      }
    });
  }

  @SuppressWarnings({"ConstantConditions", "JavaZoneInspection"})
  public static int getMCC(@NonNull Context context) {
    if (!isMobileNetworkConnected(context)) {
      return -1;
    }
    // Returns -1 when mobile data is not connected, the operator string is empty, or the first
    // three characters are not numeric. For "12345" the MCC is 123.
    String networkOperator = BinderProxy.getNetworkOperator();
    int mcc = -1;
    if (!TextUtils.isEmpty(networkOperator)) {
      try {
        mcc = Integer.parseInt(networkOperator.substring(0, 3));
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    return mcc;
  }

  @SuppressWarnings({"ConstantConditions", "JavaZoneInspection"})
  public static int getMNC(@NonNull Context context) {
    if (!isMobileNetworkConnected(context)) {
      return -1;
    }
    String networkOperator = BinderProxy.getNetworkOperator();
    int mnc = -1;
    if (!TextUtils.isEmpty(networkOperator)) {
      try {
        // Everything after the first three characters is parsed, so "12345" gives 45 and "12305"
        // gives 5, which loses the leading zero.
        mnc = Integer.parseInt(networkOperator.substring(3));
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    return mnc;
  }

  /**
   * Fetch the private ip address of mobile phone
   */
  @Nullable
  public static String privateIpAddress() {
    try {
      // Walks the interfaces in the order the JVM enumerates them and returns the first address
      // that is IPv4 and not loopback. IPv6 addresses are skipped; no match or any exception
      // returns null.
      for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
          en.hasMoreElements();) {
        NetworkInterface intf = en.nextElement();
        for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
            enumIpAddr.hasMoreElements();) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          String ip = inetAddress.getHostAddress();
          if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
            return ip;
          }
        }
      }
    } catch (Exception e) {
      //ignore
    }
    return null;
  }

  @SuppressWarnings({"ConstantConditions", "JavaZoneInspection"})
  private static int safeGetNetworkType(@NonNull TelephonyManager manager) {
    try {
      // Any Throwable, such as a SecurityException, becomes 0, the platform's unknown type, which
      // the mappers turn into "Notfound".
      return manager.getNetworkType();
    } catch (Throwable ignore) {
      return 0;
    }
  }

  @SuppressWarnings({"ConstantConditions", "JavaZoneInspection"})
  public static String getNetworkTypeForAzeroth(@NonNull Context context) {
    // Follows the same cache switch as getCellularGeneration, but the uncached path uses its own
    // mapping.
    if (sOpenNetworkTypeCache) {
      return NetworkUtilsCached.getNetworkTypeForAzeroth(context);
    }
    return getNetworkTypeForAzerothForce(context);
  }

  @SuppressLint("NewApi")
  @SuppressWarnings({"ConstantConditions", "JavaZoneInspection"})
  public static String getNetworkTypeForAzerothForce(@NonNull Context context) {
    final TelephonyManager manager = (TelephonyManager)
        context.getSystemService(Context.TELEPHONY_SERVICE);
    if (manager == null) {
      return "";
    }
    // From Android R, a missing READ_PHONE_STATE returns "" before the network type is read.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
        PackageManager.PERMISSION_GRANTED) {
      return "";
    }
    int networkType;
    // On Android O and later, when RomUtils.isEmui() is true, the type is read from the
    // ServiceState via a reflective call to a vendor method. Any exception there falls back to the
    // platform network type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && RomUtils.isEmui()) {
      try {
        final ServiceState state = manager.getServiceState();
        networkType =
            (Integer) JavaCalls.callMethod(state, "getHwNetworkType");
      } catch (Exception e) {
        networkType = manager.getNetworkType();
      }
    } else {
      networkType = manager.getNetworkType();
    }
    // Same grouping as convertToNetworkGeneration, but this switch has no NSA/SA split and no
    // default label.
    switch (networkType) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_IDEN:
      case TelephonyManager.NETWORK_TYPE_GSM:
        return MOBILE_NETWORK_2G;
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
      case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
        return MOBILE_NETWORK_3G;
      case TelephonyManager.NETWORK_TYPE_LTE:
      case NETWORK_TYPE_LTE_CA:
      case TelephonyManager.NETWORK_TYPE_IWLAN:
        return MOBILE_NETWORK_4G;
      case NETWORK_TYPE_NR:
        return MOBILE_NETWORK_5G;

    }
    // Unmapped types, including 0 for unknown, give "" here, whereas convertToNetworkGeneration
    // gives "Notfound".
    return "";
  }

  /**
   * Groups TelephonyManager type codes into generation labels. LTE, the LTE_CA value 19 and IWLAN
   * all count as "4g", NR (20) gives "5g", and any other code gives "Notfound".
   */
  private static String convertToNetworkGeneration(int networkType) {
    switch (networkType) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_IDEN:
      case TelephonyManager.NETWORK_TYPE_GSM:
        return MOBILE_NETWORK_2G;
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
      case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
        return MOBILE_NETWORK_3G;
      case TelephonyManager.NETWORK_TYPE_LTE:
      case NETWORK_TYPE_LTE_CA:
      case TelephonyManager.NETWORK_TYPE_IWLAN:
        return MOBILE_NETWORK_4G;
      case NETWORK_TYPE_NR:
        return MOBILE_NETWORK_5G;
      default:
        return MOBILE_NETWORK_NOT_FOUND;
    }
  }

  /**
   * getRssi calls this at most once per request. It calls it on the caller's thread for Wi-Fi or
   * no connection, and later from the listener registered on the UI thread for cellular.
   */
  public interface NetworkRssiFetchListener{

    /**
     * Report that the RSSI has been obtained.
     * @param rssi network rssi, if has a some problem, will be Integer.MAX_VALUE
     * @param isCellular whether the value was fetched for a cellular connection
     */
    void onFetchFinish(int rssi, boolean isCellular);
  }

}
