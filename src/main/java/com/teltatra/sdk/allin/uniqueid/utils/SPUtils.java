/*
 * Stores two strings, the OAID and its backup, in a private preferences file and reads them back.
 * Every call goes through getSp, which keeps the latest non-null context's application context in
 * a volatile static so later calls may pass null. Reads give "" both for a missing key and when no
 * context has been seen yet; saves then log a warning and do nothing.
 */
package com.teltatra.sdk.allin.uniqueid.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

/**
 * Keeps the OAIDs across starts in the SharedPreferences file "allin_oaid". A null context uses
 * the application context of an earlier call; with none yet, reads give "" and saves are skipped.
 */
public final class SPUtils {

    private static final String TAG = "OAID";
    private static final String SP_NAME = "allin_oaid";
    private static final String KEY_OAID = "oaid";
    private static final String KEY_OAID_BACKUP = "oaid_backup";

    private static volatile Context sAppContext;

    private SPUtils() {
    }

    private static SharedPreferences getSp(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            // Falls back to the given context when getApplicationContext returns null.
            sAppContext = app != null ? app : context;
        }
        Context ctx = sAppContext;
        if (ctx == null) {
            return null;
        }
        return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private static void save(Context context, String key, String value) {
        SharedPreferences sp = getSp(context);
        if (sp == null) {
            Flog.w(TAG, "save " + key + " skipped: no context");
            return;
        }
        // A null value is stored as "", so reading it back looks the same as never having saved;
        // apply writes to disk asynchronously.
        sp.edit().putString(key, value == null ? "" : value).apply();
    }

    private static String read(Context context, String key) {
        SharedPreferences sp = getSp(context);
        return sp == null ? "" : sp.getString(key, "");
    }

    public static void saveOAID(Context context, String oaid) {
        save(context, KEY_OAID, oaid);
    }

    public static void saveOAIDBackup(Context context, String oaidBackup) {
        save(context, KEY_OAID_BACKUP, oaidBackup);
    }

    public static String getOAID(Context context) {
        return read(context, KEY_OAID);
    }

    public static String getOAIDBackup(Context context) {
        return read(context, KEY_OAID_BACKUP);
    }
}
