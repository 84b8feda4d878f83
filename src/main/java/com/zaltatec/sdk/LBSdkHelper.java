package com.zaltatec.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the app that hosts the SDK.
 */
public final class LBSdkHelper {

    private LBSdkHelper() {
    }

    /**
     * The host package's info with its content providers and meta-data; null when it cannot be
     * read.
     */
    public static PackageInfo getHostPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
