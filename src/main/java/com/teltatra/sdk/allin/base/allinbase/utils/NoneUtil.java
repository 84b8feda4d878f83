package com.teltatra.sdk.allin.base.allinbase.utils;

import android.app.Activity;

/**
 * Null and state checks.
 */
public class NoneUtil {

    /**
     * True for an activity that can still show UI: not null, not finishing, not destroyed.
     */
    public static boolean isValidActivity(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
