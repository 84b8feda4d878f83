package com.teltatra.sdk.allin.base.allinbase.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.ProxyInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Hardware and radio facts of the device, for performance and network reports. Each getter
 * answers a neutral value (0, -1, "" or false) when the fact cannot be read.
 */
public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    private static final String CPU_INFO = "/proc/cpuinfo";
    private static final String CPU_MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static final String CPU_DIR = "/sys/devices/system/cpu/";
    private static final String NO_MAC = "02:00:00:00:00:00";

    /**
     * Cell signal level 0-4 from the last updateSignalLevel; -1 before it.
     */
    private static volatile int sSignalLevel = -1;

    /**
     * The CPU's name from /proc/cpuinfo ("Hardware" or "model name"), else Build.HARDWARE.
     */
    public static String getCpuModel() {
        String info = FileUtil.readFile(CPU_INFO);
        String model = findCpuInfoValue(info, "Hardware");
        if (TextUtils.isEmpty(model)) {
            model = findCpuInfoValue(info, "model name");
        }
        return TextUtils.isEmpty(model) ? Build.HARDWARE : model;
    }

    private static String findCpuInfoValue(String info, String key) {
        if (TextUtils.isEmpty(info)) {
            return "";
        }
        for (String line : info.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(key)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    /**
     * The number of CPU cores (the cpuN folders under /sys, else the processors the VM sees).
     */
    public static int getCpuCores() {
        File[] cpus = new File(CPU_DIR).listFiles(file -> Pattern.matches("cpu[0-9]+", file.getName()));
        if (cpus != null && cpus.length > 0) {
            return cpus.length;
        }
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The highest frequency of the first core in kHz; 0 when unknown.
     */
    public static long getCpuFreq() {
        String text = FileUtil.readFile(CPU_MAX_FREQ).trim();
        try {
            return TextUtils.isEmpty(text) ? 0 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The device's preferred ABI, e.g. "arm64-v8a".
     */
    public static String getCpuType() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null && abis.length > 0 && !TextUtils.isEmpty(abis[0])) {
            return abis[0];
        }
        return "";
    }

    /**
     * The OpenGL ES version the device supports, e.g. "3.2".
     */
    public static String getGLESVersion(Context context) {
        if (context == null) {
            return "";
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return "";
        }
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info == null ? "" : info.getGlEsVersion();
    }

    /**
     * The Wi-Fi MAC address; "" when the system hides it.
     */
    public static String getMacAddress(Context context) {
        try {
            if (context != null) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm == null ? null : wm.getConnectionInfo();
                String mac = info == null ? null : info.getMacAddress();
                if (!TextUtils.isEmpty(mac) && !NO_MAC.equals(mac)) {
                    return mac;
                }
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] bytes = ni.getHardwareAddress();
                if (bytes == null || bytes.length == 0) {
                    return "";
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : bytes) {
                    if (builder.length() > 0) {
                        builder.append(':');
                    }
                    builder.append(String.format("%02x", b));
                }
                return builder.toString();
            }
        } catch (Exception e) {
            Flog.w(TAG, "getMacAddress: " + e.getMessage());
        }
        return "";
    }

    /**
     * Total RAM in bytes.
     */
    public static long getAllMemory(Context context) {
        if (context == null) {
            return 0;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * Size of the data partition in bytes.
     */
    public static long getAllDisk() {
        try {
            return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Free space on the data partition in bytes.
     */
    public static long getResidueDisk() {
        try {
            return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * RSSI of the connected Wi-Fi in dBm; 0 when not on Wi-Fi.
     */
    public static int getWifiRssi(Context context) {
        if (context == null || !NetworkUtil.isWIFIConnected(context)) {
            return 0;
        }
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            return info == null ? 0 : info.getRssi();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the cell signal level (0-4) now; slow, so callers run it off the main thread.
     */
    public static void updateSignalLevel(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SignalStrength strength = tm == null ? null : tm.getSignalStrength();
            if (strength != null) {
                sSignalLevel = strength.getLevel();
            }
        } catch (Exception e) {
            Flog.w(TAG, "updateSignalLevel: " + e.getMessage());
        }
    }

    /**
     * The cell signal level from the last updateSignalLevel; -1 when never read.
     */
    public static int getSignalLevel(Context context) {
        return sSignalLevel;
    }

    /**
     * True when traffic goes through an HTTP proxy (the network's or the VM's).
     */
    public static boolean getProxyState(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ProxyInfo proxy = cm == null ? null : cm.getDefaultProxy();
            if (proxy != null && !TextUtils.isEmpty(proxy.getHost())) {
                return true;
            }
        }
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
    }

    /**
     * The local DNS servers of the active network, comma separated.
     */
    public static String getLDNS(Context context) {
        return getDns(context);
    }

    /**
     * The DNS servers of the active network, comma separated; "" when unknown.
     */
    public static String getDns(Context context) {
        if (context == null) {
            return "";
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm == null ? null : cm.getActiveNetwork();
            LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
            if (properties == null) {
                return "";
            }
            List<InetAddress> servers = properties.getDnsServers();
            StringBuilder builder = new StringBuilder();
            for (InetAddress server : servers) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(server.getHostAddress());
            }
            return builder.toString();
        } catch (Exception e) {
            Flog.w(TAG, "getDns: " + e.getMessage());
            return "";
        }
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getCurrentOrientation(Context context) {
        if (context == null) {
            return Configuration.ORIENTATION_UNDEFINED;
        }
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * True for a large or extra-large screen.
     */
    public static boolean isPad(Context context) {
        if (context == null) {
            return false;
        }
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
