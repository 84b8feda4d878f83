package com.teltatra.sdk.allin.internaltools;

import android.app.Activity;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;

import java.util.Locale;

/**
 * Small helpers of the tools component.
 */
public class KwaiUtil {

    /**
     * The game's activity; null before it is created or after it is destroyed.
     */
    public static Activity getMainActivity() {
        return ActivityLifeCycleManager.ins().getMainActivity();
    }

    /**
     * A byte count for people: "512B", "12.3KB", "45.6MB", "1.2GB" (units of 1024).
     */
    public static String getFileSizeStr(long size) {
        if (size < 0) {
            size = 0;
        }
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
