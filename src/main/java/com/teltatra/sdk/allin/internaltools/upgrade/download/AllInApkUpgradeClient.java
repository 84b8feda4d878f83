package com.teltatra.sdk.allin.internaltools.upgrade.download;

import android.app.Activity;
import android.content.Context;

import com.teltatra.sdk.allin.core.allin.AllinBaseManager;

/**
 * What the upgrade UI asks of UpdateManager: download, install, or give up either.
 */
public class AllInApkUpgradeClient {

    /**
     * Free bytes where the APK is saved (the app's files folder).
     */
    public static long getSdcardFreeSpace() {
        Context context = AllinBaseManager.getInstance().getContext();
        if (context == null) {
            return 0;
        }
        return context.getFilesDir().getUsableSpace();
    }

    public static void gotoDownloadApk(Activity activity) {
        UpdateManager.getInstance().gotoDownloadByDownloder(activity);
    }

    public static void gotoInstallApk(Activity activity) {
        UpdateManager.getInstance().installApp(activity);
    }

    public static void cancelGotoDownloadApk(Activity activity) {
        UpdateManager.getInstance().cancelDownloadApk();
    }

    public static void cancelGotoInstallApk(Activity activity) {
        UpdateManager.getInstance().cancelInstallApk();
    }
}
