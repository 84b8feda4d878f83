// Stand-in for Xiaomi's push client (com.xiaomi.mipush.sdk.MiPushClient, the MiPush SDK), which is
// a Xiaomi download and not served. The Xiaomi push service is not reached: registering keeps
// the app id and key, and a registration id for them, in the app's own storage; the id stays the
// same until the app registers under another app id.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

public class MiPushClient {

    private static final String TAG = "MiPushClient";
    private static final String SP_NAME = "mipush_registration";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_APP_KEY = "app_key";
    private static final String KEY_REG_ID = "reg_id";

    /**
     * Registers the app with this app id and key; empty ones are refused (logged, nothing kept).
     */
    public static void registerPush(Context context, String appId, String appKey) {
        if (context == null) {
            throw new IllegalArgumentException("registerPush needs a context");
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            Log.e(TAG, "registerPush: app id or app key is empty");
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (appId.equals(sp.getString(KEY_APP_ID, null)) && sp.getString(KEY_REG_ID, null) != null) {
            sp.edit().putString(KEY_APP_KEY, appKey).apply();
            return;
        }
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String regId = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        sp.edit().putString(KEY_APP_ID, appId).putString(KEY_APP_KEY, appKey).putString(KEY_REG_ID, regId).commit();
        Log.i(TAG, "registered app " + appId);
    }

    /**
     * The registration id, or null before a successful registerPush.
     */
    public static String getRegId(Context context) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_REG_ID, null);
    }
}
