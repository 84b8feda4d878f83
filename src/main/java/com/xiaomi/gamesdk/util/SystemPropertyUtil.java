package com.xiaomi.gamesdk.util;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties, which apps reach by reflection).
 */
public final class SystemPropertyUtil {

    private static final String TAG = "GameHelper";

    private SystemPropertyUtil() {
    }

    /**
     * The property's value, or def when it is unset, empty or cannot be read.
     */
    public static String get(String key, String def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, "");
            return value == null || value.isEmpty() ? def : value;
        } catch (Exception e) {
            Log.w(TAG, "read system property " + key + " failed: " + e);
            return def;
        }
    }
}
