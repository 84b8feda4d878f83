package com.teltatra.sdk.allin.push.kwai.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Helpers of the Kwai push plugin.
 */
public class KwaiPushUtil {

    /**
     * The notifications' small icon: the app's own icon, else the system's default app icon.
     */
    public static int getIcon(Context context) {
        ApplicationInfo info = context == null ? null : context.getApplicationInfo();
        if (info != null && info.icon != 0) {
            return info.icon;
        }
        return android.R.drawable.sym_def_app_icon;
    }
}
