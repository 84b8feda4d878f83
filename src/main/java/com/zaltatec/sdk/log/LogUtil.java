package com.zaltatec.sdk.log;

import android.util.Log;

/**
 * The SDK's info log, to logcat.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
