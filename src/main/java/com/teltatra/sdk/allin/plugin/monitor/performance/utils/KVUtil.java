package com.teltatra.sdk.allin.plugin.monitor.performance.utils;

import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;

/**
 * The performance plugin's own key-value store, kept across app runs.
 */
public class KVUtil {
    private static final String KV_FILE = "allin_performance";

    private KVUtil() {
    }

    public static void saveValue(String key, String value) {
        MMKVUtils.saveString(KV_FILE, key, value);
    }

    /**
     * "" when nothing is stored.
     */
    public static String getValue(String key) {
        return MMKVUtils.getString(KV_FILE, key, "");
    }
}
