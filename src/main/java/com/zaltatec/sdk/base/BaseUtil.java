package com.zaltatec.sdk.base;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Top and foreground answers from the system's activity tasks (the path LifeCycleHelper takes when
 * its provider is not used).
 */
public final class BaseUtil {

    private BaseUtil() {
    }

    /**
     * The class name of the top activity of this app's most recent task, or null.
     */
    public static String getTopActivity(Context context) {
        ComponentName top = topComponent(context);
        return top == null ? null : top.getClassName();
    }

    /**
     * True when the top activity of this app's most recent task belongs to this app.
     */
    public static boolean isTopActivity(Context context) {
        ComponentName top = topComponent(context);
        return top != null && context.getPackageName().equals(top.getPackageName());
    }

    /**
     * True when this process is in the foreground.
     */
    public static boolean isForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes == null) {
                return false;
            }
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (RuntimeException e) {
            // no answer from the system
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static ComponentName topComponent(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<ActivityManager.AppTask> tasks = manager.getAppTasks();
                if (tasks != null && !tasks.isEmpty()) {
                    return tasks.get(0).getTaskInfo().topActivity;
                }
                return null;
            }
            List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
            return tasks == null || tasks.isEmpty() ? null : tasks.get(0).topActivity;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
