// Stand-in for Tinker's com.tencent.tinker.loader.shareutil.ShareTinkerInternals (Tencent Tinker
// 1.9.15.x), relocated to com.teltatra.sdk.allin.tinker; only the members the SDK and the Tinker
// stand-in call, with the setTinkerEnableWithSharedPreferences the SDK's copy adds.
package com.teltatra.sdk.allin.tinker.loader.shareutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Tinker's on/off switch in SharedPreferences, the flag test and the patch package check.
 */
public final class ShareTinkerInternals {
    private static final String TAG = "Tinker.TinkerInternals";
    private static final String SHARE_PREFERENCE_CONFIG = "tinker_share_config";
    private static final String TINKER_ENABLE_KEY = "tinker_enable";

    private ShareTinkerInternals() {
    }

    public static boolean isTinkerEnabled(int flags) {
        return flags != ShareConstants.TINKER_DISABLE;
    }

    /**
     * True unless a patch or load failure has switched Tinker off.
     */
    public static boolean isTinkerEnableWithSharedPreferences(Context context) {
        if (context == null) {
            return false;
        }
        return prefs(context).getBoolean(TINKER_ENABLE_KEY, true);
    }

    public static void setTinkerDisableWithSharedPreferences(Context context) {
        prefs(context).edit().putBoolean(TINKER_ENABLE_KEY, false).commit();
    }

    /**
     * Switches Tinker back on, before a patch is cleaned and fetched again.
     */
    public static void setTinkerEnableWithSharedPreferences(Context context) {
        prefs(context).edit().putBoolean(TINKER_ENABLE_KEY, true).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SHARE_PREFERENCE_CONFIG, Context.MODE_PRIVATE);
    }

    /**
     * The TINKER_ID meta-data of the app's manifest, or null.
     */
    public static String getManifestTinkerID(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = appInfo.metaData == null ? null : appInfo.metaData.get(ShareConstants.TINKER_ID);
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            ShareTinkerLog.e(TAG, "getManifestTinkerID failed", e);
            return null;
        }
    }

    /**
     * Checks that the patch apk's package meta names the TINKER_ID of this app. The patch's
     * signature is not checked: the stand-in host has no signing certificate to compare it with.
     */
    public static int checkTinkerPackage(Context context, File patchFile) {
        String appTinkerId = getManifestTinkerID(context);
        if (appTinkerId == null || appTinkerId.isEmpty()) {
            return ShareConstants.ERROR_PACKAGE_CHECK_APK_TINKER_ID_NOT_FOUND;
        }
        Properties packageMeta = new Properties();
        try (ZipFile zipFile = new ZipFile(patchFile)) {
            ZipEntry entry = zipFile.getEntry(ShareConstants.PACKAGE_META_FILE);
            if (entry == null) {
                return ShareConstants.ERROR_PACKAGE_CHECK_PACKAGE_META_NOT_FOUND;
            }
            try (InputStream in = zipFile.getInputStream(entry)) {
                packageMeta.load(in);
            }
        } catch (Exception e) {
            ShareTinkerLog.e(TAG, "read package meta of %s failed", patchFile.getPath(), e);
            return ShareConstants.ERROR_PACKAGE_CHECK_PACKAGE_META_NOT_FOUND;
        }
        String patchTinkerId = packageMeta.getProperty(ShareConstants.TINKER_ID);
        if (patchTinkerId == null || patchTinkerId.isEmpty()) {
            return ShareConstants.ERROR_PACKAGE_CHECK_PATCH_TINKER_ID_NOT_FOUND;
        }
        if (!appTinkerId.equals(patchTinkerId)) {
            ShareTinkerLog.e(TAG, "tinker id not equal, app: %s, patch: %s", appTinkerId, patchTinkerId);
            return ShareConstants.ERROR_PACKAGE_CHECK_TINKER_ID_NOT_EQUAL;
        }
        return ShareConstants.ERROR_PACKAGE_CHECK_OK;
    }
}
