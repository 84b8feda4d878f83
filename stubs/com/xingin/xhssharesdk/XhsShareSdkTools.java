// Stand-in for XhsShareSdkTools of the Xiaohongshu share SDK (com.xingin.xhssharesdk, a local AAR,
// not on Maven Central): looks for the Xiaohongshu app (com.xingin.xhs) and its version.
package com.xingin.xhssharesdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.xingin.xhssharesdk.model.other.VersionCheckResult;

public class XhsShareSdkTools {

    public static final String XHS_PACKAGE = "com.xingin.xhs";

    /**
     * The lowest app version code that takes notes from other apps (this stand-in's threshold).
     */
    public static final long MIN_SHARE_NOTE_VERSION_CODE = 7_000_000L;

    public static boolean isXhsInstalled(Context context) {
        return getPackageInfo(context) != null;
    }

    public static VersionCheckResult isSupportShareNote(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null) {
            return new VersionCheckResult(VersionCheckResult.RESULT_NOT_INSTALLED);
        }
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        return new VersionCheckResult(versionCode >= MIN_SHARE_NOTE_VERSION_CODE
                ? VersionCheckResult.RESULT_SUPPORT : VersionCheckResult.RESULT_VERSION_TOO_LOW);
    }

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(XHS_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
