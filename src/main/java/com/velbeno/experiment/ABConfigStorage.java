package com.velbeno.experiment;

import android.content.SharedPreferences;

import com.velbeno.experiment.exception.ParseABConfigException;
import com.velbeno.experiment.exception.ParseABConfigExceptionRecorder;

import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * The configs the server last sent, stored one JSON value per key: per-user worlds (0 and 2) in
 * the current user's file, the others in the device's file. A user's value wins over the device's
 * for the same key. A value that does not parse is left out and its failure recorded for
 * ABManager.getABConfig to throw.
 */
public class ABConfigStorage {

    private final SharedPreferencesManager mPreferencesManager;
    private volatile String mUserId;

    public ABConfigStorage(SharedPreferencesManager preferencesManager, String userId) {
        mPreferencesManager = preferencesManager;
        mUserId = userId;
    }

    public void onUserChanged(String userId) {
        mUserId = userId;
    }

    static boolean isUserWorld(ABConfig config) {
        return config.getWorldType() == 0 || config.getWorldType() == 2;
    }

    /**
     * Replaces the stored configs with the server's answer (the whole set for this device and
     * user).
     */
    public void saveConfigToFile(Map<String, ABConfig> configs) {
        SharedPreferences.Editor device = mPreferencesManager.getDeviceABConfigPreferences().edit().clear();
        SharedPreferences.Editor user = mPreferencesManager.getUserABConfigPreferences(mUserId).edit().clear();
        for (Map.Entry<String, ABConfig> entry : configs.entrySet()) {
            ABConfig config = entry.getValue();
            if (config == null) {
                continue;
            }
            (isUserWorld(config) ? user : device).putString(entry.getKey(), ABConfigParser.toJson(config));
            ParseABConfigExceptionRecorder.remove(entry.getKey());
        }
        device.apply();
        user.apply();
    }

    /**
     * @return the stored config of the key, or null when none is stored or it does not parse
     */
    public ABConfig getABConfigFromSP(String key) {
        ABConfig config = read(mPreferencesManager.getUserABConfigPreferences(mUserId), key);
        return config != null ? config : read(mPreferencesManager.getDeviceABConfigPreferences(), key);
    }

    public Map<String, ABConfig> getAllABConfigFromSP() {
        Map<String, ABConfig> configs = new HashMap<>();
        readAll(mPreferencesManager.getDeviceABConfigPreferences(), configs);
        readAll(mPreferencesManager.getUserABConfigPreferences(mUserId), configs);
        return configs;
    }

    private static void readAll(SharedPreferences preferences, Map<String, ABConfig> into) {
        for (String key : preferences.getAll().keySet()) {
            ABConfig config = read(preferences, key);
            if (config != null) {
                into.put(key, config);
            }
        }
    }

    private static ABConfig read(SharedPreferences preferences, String key) {
        String json;
        try {
            json = preferences.getString(key, null);
        } catch (ClassCastException e) {
            ParseABConfigExceptionRecorder.record(key, new ParseABConfigException(key, e));
            return null;
        }
        if (json == null) {
            return null;
        }
        try {
            ABConfig config = ABConfigParser.parse(json);
            ParseABConfigExceptionRecorder.remove(key);
            return config;
        } catch (JsonParseException | IllegalStateException e) {
            ParseABConfigExceptionRecorder.record(key, new ParseABConfigException(key, e));
            return null;
        }
    }
}
