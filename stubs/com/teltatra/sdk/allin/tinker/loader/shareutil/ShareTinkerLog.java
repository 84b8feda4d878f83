// Stand-in for Tinker's com.tencent.tinker.loader.shareutil.ShareTinkerLog (Tencent Tinker 1.9.15.x),
// relocated to com.teltatra.sdk.allin.tinker; logs to android.util.Log.
package com.teltatra.sdk.allin.tinker.loader.shareutil;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Tinker's log: printf-style messages. A Throwable given as the last value is logged with its
 * stack trace.
 */
public final class ShareTinkerLog {

    private ShareTinkerLog() {
    }

    public static void i(String tag, String fmt, Object... values) {
        Log.i(tag, format(fmt, values));
    }

    public static void w(String tag, String fmt, Object... values) {
        Log.w(tag, format(fmt, values), lastThrowable(values));
    }

    public static void e(String tag, String fmt, Object... values) {
        Log.e(tag, format(fmt, values), lastThrowable(values));
    }

    public static void printErrStackTrace(String tag, Throwable tr, String fmt, Object... values) {
        Log.e(tag, format(fmt, values), tr);
    }

    private static Throwable lastThrowable(Object[] values) {
        if (values != null && values.length > 0 && values[values.length - 1] instanceof Throwable) {
            return (Throwable) values[values.length - 1];
        }
        return null;
    }

    private static String format(String fmt, Object[] values) {
        if (fmt == null) {
            return "";
        }
        if (values == null || values.length == 0) {
            return fmt;
        }
        try {
            return String.format(fmt, values);
        } catch (IllegalFormatException e) {
            return fmt;
        }
    }
}
