package com.teltatra.sdk.allin.base.allinbase.notchtools.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread helper of the bundled NotchTools library copy.
 */
public class ThreadUtils {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Queues the runnable on the main thread, even when called from it. False when it could not be
     * queued.
     */
    public static boolean post2UI(Runnable runnable) {
        if (runnable == null) {
            return false;
        }
        return sMainHandler.post(runnable);
    }
}
