package com.teltatra.sdk.allin.push.common;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Whether the player lets this app post notifications.
 */
public class NotificationUtil {

    /**
     * False for a null context or when the player turned the app's notifications off (on Android
     * 13 and later also while POST_NOTIFICATIONS is not granted). Before Android 7 there is no
     * public switch to read, so notifications count as enabled.
     */
    public static boolean areNotificationsEnabled(Context context) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.areNotificationsEnabled();
    }
}
