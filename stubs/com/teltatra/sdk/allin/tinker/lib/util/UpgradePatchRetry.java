// Stand-in for Tinker's com.tencent.tinker.lib.util.UpgradePatchRetry (Tencent Tinker 1.9.15.x),
// relocated to com.teltatra.sdk.allin.tinker; the record lives in SharedPreferences.
package com.teltatra.sdk.allin.tinker.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerLog;

import java.io.File;

/**
 * Retries a patch run that did not finish (the process died in it) at the next start, and gives
 * up on a patch after MAX_RETRY_COUNT unfinished runs. Does nothing while retry is off.
 */
public class UpgradePatchRetry {
    private static final String TAG = "Tinker.UpgradePatchRetry";
    private static final String RETRY_PREFERENCES = "tinker_patch_retry";
    private static final String KEY_MD5 = "md5";
    private static final String KEY_PATH = "path";
    private static final String KEY_TIMES = "times";
    private static final int MAX_RETRY_COUNT = 20;

    private static volatile UpgradePatchRetry sInstance;

    private final Context appContext;
    private final SharedPreferences preferences;
    private boolean isRetryEnable = false;

    private UpgradePatchRetry(Context appContext) {
        this.appContext = appContext;
        this.preferences = appContext.getSharedPreferences(RETRY_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context (a new Application, as in each Robolectric test, gets a
     * new one).
     */
    public static UpgradePatchRetry getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (UpgradePatchRetry.class) {
            if (sInstance == null || sInstance.appContext != appContext) {
                sInstance = new UpgradePatchRetry(appContext);
            }
            return sInstance;
        }
    }

    public void setRetryEnable(boolean enable) {
        isRetryEnable = enable;
    }

    /**
     * False when this patch has already started MAX_RETRY_COUNT runs that never finished.
     */
    public boolean onPatchListenerCheck(String md5) {
        if (!isRetryEnable || md5 == null) {
            return true;
        }
        if (md5.equals(preferences.getString(KEY_MD5, null))
                && preferences.getInt(KEY_TIMES, 0) >= MAX_RETRY_COUNT) {
            ShareTinkerLog.w(TAG, "patch %s reached the retry limit", md5);
            return false;
        }
        return true;
    }

    /**
     * Records the run that starts; a finished run clears it in onPatchServiceResult.
     */
    public void onPatchServiceStart(String md5, String patchPath) {
        if (!isRetryEnable || md5 == null) {
            return;
        }
        int times = md5.equals(preferences.getString(KEY_MD5, null)) ? preferences.getInt(KEY_TIMES, 0) : 0;
        preferences.edit()
                .putString(KEY_MD5, md5)
                .putString(KEY_PATH, patchPath)
                .putInt(KEY_TIMES, times + 1)
                .commit();
    }

    public void onPatchServiceResult() {
        preferences.edit().clear().commit();
    }

    /**
     * The patch path of a run that did not finish, if retry is on and its file is still there.
     */
    public String getUnfinishedPatchPath() {
        if (!isRetryEnable) {
            return null;
        }
        String path = preferences.getString(KEY_PATH, null);
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return path;
    }
}
