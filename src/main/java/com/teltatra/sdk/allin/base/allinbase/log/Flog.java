/*
 * Each level method writes to logcat under globalTag, with the caller's tag folded into the
 * message, then calls trace. Trace formats the line, queues it, appends it to sLogFile and empties
 * the queue, all under the class lock, so lines from different threads never interleave in the
 * file.
 */
package com.teltatra.sdk.allin.base.allinbase.log;

import android.util.Log;

import com.teltatra.sdk.allin.base.allinbase.log.tracer.TraceFormat;
import com.teltatra.sdk.allin.base.allinbase.log.tracer.filetracer.SafeStringQueue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The SDK's log: every line goes to logcat, and once a log file is set, to that file too.
 */
public class Flog {

    /**
     * Public and mutable: changing it retags later logcat lines only, since file lines carry the
     * caller's tag passed to trace.
     */
    public static String globalTag = "AllinSDK";

    private static final int VERBOSE = 1;
    private static final int DEBUG = 2;
    private static final int INFO = 4;
    private static final int WARN = 8;
    private static final int ERROR = 16;

    /**
     * Shared by every thread, and touched only inside the synchronized trace, which is what keeps
     * two lines apart in the queue and the buffer.
     */
    private static final SafeStringQueue sQueue = new SafeStringQueue();

    private static final char[] sBuffer = new char[4096];

    private static File sLogFile;

    /**
     * Lines logged from now on are appended to this file as well.
     */
    public static synchronized void setLogFile(File logFile) {
        sLogFile = logFile;
    }

    public static void v(String tag, String msg) {
        Log.v(globalTag, tag + ": " + msg);
        trace(VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        Log.d(globalTag, tag + ": " + msg);
        trace(DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        Log.i(globalTag, tag + ": " + msg);
        trace(INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        Log.w(globalTag, tag + ": " + msg);
        trace(WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        Log.e(globalTag, tag + ": " + msg);
        trace(ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(globalTag, tag + ": " + msg, throwable);
        trace(ERROR, tag, msg, throwable);
    }

    private static synchronized void trace(int level, String tag, String msg, Throwable throwable) {
        if (sLogFile == null) {
            return;
        }
        sQueue.addToBuffer(TraceFormat.DEFAULT.formatTrace(level, Thread.currentThread(),
                System.currentTimeMillis(), tag, msg, throwable));
        // The file is reopened in append mode for each line, so setLogFile can switch files
        // between two lines with nothing left open.
        try (Writer writer = new FileWriter(sLogFile, true)) {
            sQueue.writeAndFlush(writer, sBuffer);
        } catch (IOException e) {
            Log.e(globalTag, "write log file failed: " + e.getMessage());
        }
        // Cleared even when the write failed, so a line that could not be written is dropped
        // instead of being written again with the next one.
        sQueue.clear();
    }
}
