package com.velbeno.experiment;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.JsonObject;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.JsonParseException;

import java.util.Map;

/**
 * Configs stored by earlier SDK versions in the legacy file: one JSON object {key: config} for the
 * device and one per user. They are loaded at start until the first successful request removes
 * them.
 */
public class ABConfigStorageLegacy {

    private static final String TAG = "ABConfigStorageLegacy";

    static final String KEY_DEVICE_CONFIGS = "device_ab_configs";
    static final String KEY_USER_CONFIGS_PREFIX = "user_ab_configs_";

    private final SharedPreferencesManager mPreferencesManager;
    private volatile String mUserId;

    public ABConfigStorageLegacy(SharedPreferencesManager preferencesManager, String userId) {
        mPreferencesManager = preferencesManager;
        mUserId = userId;
    }

    public void onUserChanged(String userId) {
        mUserId = userId;
    }

    /**
     * @return the device's legacy configs, or null when there are none
     */
    public Map<String, ABConfig> readDataForDevice() {
        return read(KEY_DEVICE_CONFIGS);
    }

    /**
     * @return the current user's legacy configs, or null when signed out or there are none
     */
    public Map<String, ABConfig> readDataForUser() {
        String userId = mUserId;
        return TextUtils.isEmpty(userId) ? null : read(KEY_USER_CONFIGS_PREFIX + userId);
    }

    public void removeDeviceConfig() {
        preferences().edit().remove(KEY_DEVICE_CONFIGS).apply();
    }

    public void removeUserConfig() {
        String userId = mUserId;
        if (!TextUtils.isEmpty(userId)) {
            preferences().edit().remove(KEY_USER_CONFIGS_PREFIX + userId).apply();
        }
    }

    private Map<String, ABConfig> read(String name) {
        String json = preferences().getString(name, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return ABConfigParser.parseConfigs(ABConfigParser.GSON.fromJson(json, JsonObject.class));
        } catch (JsonParseException | ClassCastException | IllegalStateException e) {
            Log.w(TAG, "unreadable legacy configs " + name + ": " + e);
            return null;
        }
    }

    private SharedPreferences preferences() {
        return mPreferencesManager.getLegacyABConfigPreferences();
    }
}
