/*
 * Answers process and package questions about the running app from a Context. isMainProcess
 * compares the current process name, looked up by getCurrentProcessName, with the application's
 * declared process name, falling back to the package name. getPackageVersionCode reads the
 * installed package's version code. Both return false or -1 instead of throwing when the context
 * is null, and so do a failed name lookup and a missing package.
 */
package com.teltatra.sdk.allin.base.allinbase.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.util.List;

/**
 * Process and package facts of the app.
 */
public class ApkUtil {

    private static final String TAG = "ApkUtil";

    /**
     * True when this is the app's main process (the process named as the application's process,
     * by default the package name). A null context is not the main process.
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        // For example, a process named com.example:push does not match com.example, so it is not
        // the main process.
        String mainProcess = context.getApplicationInfo() != null
                && !TextUtils.isEmpty(context.getApplicationInfo().processName)
                ? context.getApplicationInfo().processName : context.getPackageName();
        String current = getCurrentProcessName(context);
        // An unknown current name answers false, so a failed lookup never counts as the main
        // process.
        return !TextUtils.isEmpty(current) && current.equals(mainProcess);
    }

    private static String getCurrentProcessName(Context context) {
        // On Android 9 and later the name comes directly, without a system service call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The app's running processes are matched by this process's pid.
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged and the method falls through to null.
            Flog.e(TAG, "getCurrentProcessName", e);
        }
        return null;
    }

    /**
     * The app's version code; -1 when it cannot be read.
     */
    public static int getPackageVersionCode(Context context) {
        if (context == null) {
            return -1;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCode carries versionCodeMajor in its upper 32 bits; the cast keeps
                // the lower 32, which is versionCode.
                return (int) info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Flog.e(TAG, "getPackageVersionCode", e);
            return -1;
        }
    }
}
