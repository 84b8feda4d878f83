package com.teltatra.sdk.allin.base.allinbase.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory values shared between modules that do not know each other (the current environment,
 * host, OAID…). Nothing is persisted.
 */
public class SharedDataManager {

    private static final String KEY_OAID = "oaid";

    private final Map<String, String> mData = new ConcurrentHashMap<>();

    private static class Holder {
        private static final SharedDataManager INSTANCE = new SharedDataManager();
    }

    public static SharedDataManager getInstance() {
        return Holder.INSTANCE;
    }

    private SharedDataManager() {
    }

    /**
     * A null value removes the key.
     */
    public void putData(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            mData.remove(key);
        } else {
            mData.put(key, value);
        }
    }

    /**
     * Null when the key was never put.
     */
    public String getData(String key) {
        return getData(key, null);
    }

    public String getData(String key, String defValue) {
        if (key == null) {
            return defValue;
        }
        String value = mData.get(key);
        return value == null ? defValue : value;
    }

    public void setOaId(String oaid) {
        putData(KEY_OAID, oaid);
    }
}
