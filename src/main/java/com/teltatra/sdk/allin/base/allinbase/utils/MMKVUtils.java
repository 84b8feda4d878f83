package com.teltatra.sdk.allin.base.allinbase.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Key-value storage of the SDK, one store per file name. MMKV itself is native code, so each store
 * is a SharedPreferences file named "mmkv_" + file name.
 */
public class MMKVUtils {

    private static final String PREFIX = "mmkv_";

    private static Context sContext;

    public static void initializeMMKV(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static SharedPreferences getMMKV(String file) {
        return sContext.getSharedPreferences(PREFIX + file, Context.MODE_PRIVATE);
    }

    /**
     * Copies every entry of a legacy SharedPreferences file into the store of the same name.
     */
    public static void importFromSharedPreferences(String file, SharedPreferences sp) {
        SharedPreferences.Editor editor = getMMKV(file).edit();
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(entry.getKey(), (Float) value);
            }
        }
        editor.apply();
    }

    public static String getString(String file, String key, String defValue) {
        return getMMKV(file).getString(key, defValue);
    }

    public static void saveString(String file, String key, String value) {
        getMMKV(file).edit().putString(key, value).apply();
    }

    public static int getInt(String file, String key, int defValue) {
        return getMMKV(file).getInt(key, defValue);
    }

    public static void putInt(String file, String key, int value) {
        getMMKV(file).edit().putInt(key, value).apply();
    }

    public static void saveInt(String file, String key, int value) {
        putInt(file, key, value);
    }

    public static boolean getBoolean(String file, String key, boolean defValue) {
        return getMMKV(file).getBoolean(key, defValue);
    }

    public static void putBoolean(String file, String key, boolean value) {
        getMMKV(file).edit().putBoolean(key, value).apply();
    }

    public static void clearAll(String file) {
        getMMKV(file).edit().clear().apply();
    }
}
