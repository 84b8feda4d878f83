package com.teltatra.sdk.allin.internaltools.commoninfo;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.DeviceUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.FileUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.GPUInfoLoader;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.plugin.simulator_checker.SimulatorChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and app information for the game's info getters. Every value is read from the device at
 * the call; what the device does not give (no permission, no privacy consent, no such hardware)
 * comes back empty or 0.
 */
public class InfoAcquireDelegate {

    private static final String TAG = "InfoAcquireDelegate";

    // getLocation's codes, the same as the location component's.
    private static final int CODE_LOCATION_NO_PERMISSION = 20900;
    private static final int CODE_LOCATION_NO_PROVIDER = 20901;
    private static final int CODE_LOCATION_FAILURE = 20902;

    /**
     * Places where a su binary lives on rooted devices.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup", "/system/xbin/mu", "/su/bin/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/cache/su", "/data/su", "/dev/su"
    };

    private static final String[] ROOT_APPS = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.kingroot.kinguser"
    };

    /**
     * Emulator brand → files or packages only that emulator has.
     */
    private static final String[][] EMULATOR_MARKS = {
            {"bluestacks", "/data/.bluestacks.prop", "com.bluestacks.appmart", "com.bluestacks.home"},
            {"nox", "/system/bin/nox-prop", "com.bignox.app", "com.vphone.launcher"},
            {"mumu", "/system/bin/nemuVM-prop", "com.mumu.launcher", "com.netease.nemu_vinput"},
            {"ldplayer", "/system/bin/ldinit", "com.android.flysilkworm", "com.ldmnq.launcher3"},
            {"xiaoyao", "/system/bin/microvirtd", "com.microvirt.tools", "com.microvirt.launcher"},
            {"tiantian", "/system/bin/ttVM-prop", "com.tiantian.ime"},
            {"genymotion", "/dev/socket/genyd", "com.genymotion.superuser"},
            {"android_emulator", "/dev/qemu_pipe", "/dev/socket/qemud"},
    };

    private long mLastCpuTicks = -1;
    private long mLastCpuSampleAt;

    private Context context() {
        return AllinBaseManager.getInstance().getContext();
    }

    public String getAppId() {
        return AllinDataManager.getInstance().getAppId();
    }

    public String getChannel() {
        return AllinDataManager.getInstance().getChannel();
    }

    /**
     * The package (distribution) channel; the channel when the build names none.
     */
    public String getPackageChannel() {
        return AllinDataManager.getInstance().getPublishAppMarket();
    }

    public String getDeviceId() {
        return AllinSystemUtils.getDeviceID();
    }

    /**
     * The SIM's subscriber id; "" without privacy consent or READ_PHONE_STATE, or when the system
     * does not give it.
     */
    public String getImsi() {
        Context context = context();
        if (context == null || !AllinDataManager.getInstance().isPrivacyAgree()
                || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            Flog.w(TAG, "getImsi: " + e.getMessage());
            return "";
        }
    }

    public String getImei() {
        return AllinSystemUtils.getIMEI();
    }

    public String getMobileOperators() {
        return AllinSystemUtils.getNetWorkIsp();
    }

    public long getTotalDiskSpace() {
        return DeviceUtil.getAllDisk();
    }

    public long getFreeDiskSpace() {
        return DeviceUtil.getResidueDisk();
    }

    public long getTotalMemory() {
        return DeviceUtil.getAllMemory(context());
    }

    /**
     * Bytes the app's Java heap holds now.
     */
    public long getAppMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * Available RAM of the device in bytes.
     */
    public long getFreeMemory() {
        Context context = context();
        if (context == null) {
            return 0;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.availMem;
    }

    public String getDeviceType() {
        return AllinSystemUtils.getDeviceType();
    }

    public String getCPUName() {
        return DeviceUtil.getCpuModel();
    }

    public String getCPUType() {
        return AllinSystemUtils.getCpuType();
    }

    /**
     * The GPU's renderer name. It is read through OpenGL on the game's activity once; until that
     * has finished (or without an activity) it is "".
     */
    public String getGPUType() {
        GPUInfoLoader.GPUInfo info = AllinSystemUtils.getGPUInfo(ActivityLifeCycleManager.ins().getMainActivity());
        return info == null || info.renderer == null ? "" : info.renderer;
    }

    /**
     * CPU use of the app's process in percent of all cores, over the time since the last call (the
     * first call measures 200 ms). -1 when the process statistics cannot be read.
     */
    public synchronized float getCPUUsage() {
        long ticks = readProcessCpuTicks();
        long now = System.nanoTime() / 1000000L;
        if (ticks < 0) {
            return -1;
        }
        if (mLastCpuTicks < 0 || now - mLastCpuSampleAt < 50) {
            mLastCpuTicks = ticks;
            mLastCpuSampleAt = now;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ticks = readProcessCpuTicks();
            now = System.nanoTime() / 1000000L;
        }
        long cpuMs = (ticks - mLastCpuTicks) * 10; // USER_HZ is 100: one tick is 10 ms
        long wallMs = Math.max(1, now - mLastCpuSampleAt);
        mLastCpuTicks = ticks;
        mLastCpuSampleAt = now;
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        float usage = cpuMs * 100f / (wallMs * cores);
        return Math.max(0f, Math.min(100f, usage));
    }

    /**
     * utime + stime of this process from /proc/self/stat, in clock ticks; -1 when unreadable.
     */
    private static long readProcessCpuTicks() {
        String stat = FileUtil.readFile("/proc/self/stat");
        if (TextUtils.isEmpty(stat)) {
            return -1;
        }
        // The command name (field 2) may hold spaces; the fields after it start behind ')'.
        int end = stat.lastIndexOf(')');
        String[] fields = stat.substring(end + 1).trim().split("\\s+");
        try {
            // utime and stime are fields 14 and 15, that is 11 and 12 after the state field.
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * "widthxheight" of the whole display in pixels.
     */
    public String getScreenResolution() {
        Context context = context();
        if (context == null) {
            return "";
        }
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            metrics = context.getResources().getDisplayMetrics();
        }
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public String getSystemVersion() {
        return AllinSystemUtils.getSystemVersion();
    }

    /**
     * True when the device shows signs of root: a su binary in the usual places, a root manager
     * app, or a build signed with test keys.
     */
    public boolean isRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                Flog.d(TAG, "isRoot: found " + path);
                return true;
            }
        }
        Context context = context();
        if (context != null) {
            for (String pkg : ROOT_APPS) {
                if (isInstalled(context, pkg)) {
                    Flog.d(TAG, "isRoot: found app " + pkg);
                    return true;
                }
            }
        }
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    /**
     * The architecture the app runs on, e.g. "aarch64", "armv7l", "x86_64".
     */
    public String getDeviceArch() {
        String arch = System.getProperty("os.arch");
        return arch == null ? "" : arch;
    }

    public boolean is64bitArch() {
        return getDeviceArch().contains("64");
    }

    public boolean isX86Arch() {
        String arch = getDeviceArch().toLowerCase(Locale.US);
        return arch.contains("86") || arch.contains("amd64");
    }

    public boolean isEmulator() {
        return SimulatorChecker.isSimulator(context());
    }

    /**
     * The emulators whose traces the device carries, comma-separated (e.g. "mumu"); "" for none.
     */
    public String getEmulatorBrands() {
        Context context = context();
        List<String> brands = new ArrayList<>();
        for (String[] marks : EMULATOR_MARKS) {
            for (int i = 1; i < marks.length; i++) {
                String mark = marks[i];
                boolean found = mark.startsWith("/") ? new File(mark).exists()
                        : context != null && isInstalled(context, mark);
                if (found) {
                    brands.add(marks[0]);
                    break;
                }
            }
        }
        if (Build.MANUFACTURER != null && Build.MANUFACTURER.contains("Genymotion") && !brands.contains("genymotion")) {
            brands.add("genymotion");
        }
        return TextUtils.join(",", brands);
    }

    public boolean isNotificationEnable() {
        Context context = context();
        if (context == null) {
            return false;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    /**
     * Answers "getLocation" with the device's last known position {longitude, latitude, accuracy,
     * provider, time}; 20900 without a location permission, 20901 without a location provider,
     * 20902 when no position is known yet.
     */
    public void getLocation() {
        Context context = context();
        Activity activity = ActivityLifeCycleManager.ins().getLastActivity();
        Context use = activity != null ? activity : context;
        if (use == null || (use.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && use.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            locationCallback(CODE_LOCATION_NO_PERMISSION, "no location permission", null);
            return;
        }
        LocationManager lm = (LocationManager) use.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm == null ? null : lm.getProviders(true);
        if (providers == null || providers.isEmpty()) {
            locationCallback(CODE_LOCATION_NO_PROVIDER, "no location provider enabled", null);
            return;
        }
        Location best = null;
        try {
            for (String provider : providers) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            locationCallback(CODE_LOCATION_NO_PERMISSION, e.getMessage(), null);
            return;
        }
        if (best == null) {
            locationCallback(CODE_LOCATION_FAILURE, "no known location", null);
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("longitude", best.getLongitude());
            data.put("latitude", best.getLatitude());
            data.put("accuracy", best.getAccuracy());
            data.put("provider", best.getProvider());
            data.put("time", best.getTime());
        } catch (JSONException e) {
            Flog.e(TAG, "getLocation json: " + e.getMessage());
        }
        locationCallback(1, "success", data);
    }

    private static void locationCallback(int code, String msg, JSONObject data) {
        BaseWrapperManager.getInstance().wrapperCallback("commonComp", "getLocation", code, msg, data);
    }

    public String getTestId() {
        return AllinDataManager.getInstance().getTestId();
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
