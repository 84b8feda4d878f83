package com.velbeno.experiment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The SDK's SharedPreferences files, opened through the app's ObtainSharedPreferenceListener: the
 * legacy file (old-format configs and the last user id), the device's configs and one file of
 * configs per user.
 */
public class SharedPreferencesManager {

    static final String LEGACY_FILE = "velbeno_ab_config";
    static final String DEVICE_FILE = "velbeno_ab_config_device";
    static final String USER_FILE_PREFIX = "velbeno_ab_config_user_";
    /** The user file name part of a signed-out user. */
    static final String NO_USER = "_visitor";

    private final Context mContext;
    private final ObtainSharedPreferenceListener mListener;

    public SharedPreferencesManager(Context context, ObtainSharedPreferenceListener listener) {
        mContext = context;
        mListener = listener;
    }

    public SharedPreferences getLegacyABConfigPreferences() {
        return open(LEGACY_FILE);
    }

    SharedPreferences getDeviceABConfigPreferences() {
        return open(DEVICE_FILE);
    }

    SharedPreferences getUserABConfigPreferences(String userId) {
        return open(USER_FILE_PREFIX + (TextUtils.isEmpty(userId) ? NO_USER : Uri.encode(userId)));
    }

    private SharedPreferences open(String name) {
        return mListener.obtain(mContext, name, Context.MODE_PRIVATE);
    }
}
