/*
 * Builds one text log line: a level prefix, a slash and the time with milliseconds, then
 * [pid][thread:tid][tag] and the message, followed by the stack trace when an exception is given.
 * The Thread overload converts its argument and delegates to the full formatTrace. Both
 * formatTrace methods depend on getLevelPrefix and getTraceTimeFormatString, which are also public
 * static.
 */
package com.teltatra.sdk.allin.base.allinbase.log.tracer;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TraceFormat {

    public static final String STR_VERBOSE = "";
    public static final String STR_DEBUG = "";
    public static final String STR_INFO = "";
    public static final String STR_WARN = "";
    public static final String STR_ERROR = "";
    public static final String STR_UNKNOWN = "-";

    public static final String NOT_AVALIBLE = "";

    public static final String TRACE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat(TRACE_TIME_FORMAT);

    public static final TraceFormat DEFAULT = new TraceFormat();

    public String formatTrace(int level, String threadName, long threadId, long time, String tag,
            String message, Throwable exception) {
        // An OutOfMemoryError while building the line returns "" instead of propagating.
        try {
            StringBuilder traceBuilder = new StringBuilder();
           /* 日志级别前缀/时间 [pid][线程名:tid][tag] message */
            traceBuilder.append(getLevelPrefix(level)).append('/').append(getTraceTimeFormatString(time)).append(' ')
                    .append("[" + Process.myPid() + "]").append('[');

            // Without a thread name, the tid is dropped too and the placeholder fills the bracket.
            if (TextUtils.isEmpty(threadName)) {
                traceBuilder.append(NOT_AVALIBLE);
            } else {
                traceBuilder.append(threadName).append(":").append(threadId);
            }

            // With no tag, the [tag] bracket is left out entirely rather than printed empty.
            if (TextUtils.isEmpty(tag)) {
                traceBuilder.append(']').append(' ').append(message).append('\n');
            } else {
                traceBuilder.append(']').append('[').append(tag).append(']').append(' ').append(message).append('\n');
            }

           /* 有异常时追加异常堆栈 */
            if (exception != null) {
                traceBuilder.append("****Exception : ").append('\n').append(Log.getStackTraceString(exception))
                        .append('\n');
            }
            return traceBuilder.toString();
        } catch (OutOfMemoryError err) {
            return "";
        }
    }

    public String formatTrace(int level, Thread thread, long time, String tag, String message,
            Throwable exception) {
        // A null thread passes a null name and id -1; the empty-name branch then skips the id, so
        // -1 never appears in the output.
        return formatTrace(level, thread != null ? thread.getName() : null, thread != null ?
                thread.getId() : -1, time, tag, message, exception);
    }

    /**
     * 获取Trace日志时间格式化字符，是 timesMillis的格式化
     * @param timesMillis 时间，单位毫秒
     */
    public static String getTraceTimeFormatString(long timesMillis) {
        try {
            TimeZone timeZone = TimeZone.getDefault();
            // Reset on every call, so a change to the default zone affects the next line.
            dateFormat.setTimeZone(timeZone);
           /* 格式中不含毫秒，手工补齐三位毫秒 */
            StringBuilder timeBuilder = new StringBuilder();
            String dataFormatStr = dateFormat.format(new Date(timesMillis));
            timeBuilder.append(dataFormatStr).append('.');
            // The pattern has no milliseconds, so the remainder is padded to three digits: 1234005
            // ms gives "005" and 1234042 gives "042".
            long millSecondLong = timesMillis % 1000;
            if (millSecondLong < 10) {
                timeBuilder.append("00");
            } else if (millSecondLong < 100) {
                timeBuilder.append('0');
            }
            return timeBuilder.append(millSecondLong).toString();
        } catch (Exception e) {
            /* no op */
        }
        // Reached only when formatting threw.
        return NOT_AVALIBLE;
    }

    public static final String getLevelPrefix(int level) {
        // Levels are the single-bit values 1, 2, 4, 8 and 16; anything else, such as 3, gets
        // STR_UNKNOWN.
        switch (level) {
            case 1:
                return STR_VERBOSE;
            case 2:
                return STR_DEBUG;
            case 4:
                return STR_INFO;
            case 8:
                return STR_WARN;
            case 16:
                return STR_ERROR;
        }
        return STR_UNKNOWN;
    }

}
