package com.valneria.apm.util;

import android.util.Log;

/**
 * The APM SDK's log; lines go to logcat under the tag "APM".
 */
public final class Logger {

    private static final String TAG = "APM";

    private Logger() {
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
