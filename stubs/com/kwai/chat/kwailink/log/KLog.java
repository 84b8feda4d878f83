// Stand-in for the KwaiLink long-connection client library (com.kwai.chat.kwailink), not served.
package com.kwai.chat.kwailink.log;

/**
 * The app's logger for the library's own log lines.
 */
public interface KLog {

    enum KLogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    void log(String tag, KLogLevel level, String msg, String traceId);

    void log(String tag, KLogLevel level, String msg, String traceId, Throwable error);
}
