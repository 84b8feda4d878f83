package com.teltatra.sdk.allin.core.allin.log;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;

/**
 * Hands a log upload's result to a listener that may be null, on the main thread.
 */
public class LogUploadListenerWrapper implements LogReportManager.LogUploadListener {
    private static final String TAG = "LogUploadListenerWrapper";

    private final LogReportManager.LogUploadListener listener;

    public LogUploadListenerWrapper(LogReportManager.LogUploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(final int code, final String errorMsg) {
        Flog.d(TAG, "log upload result: " + code + " " + errorMsg);
        if (listener == null) {
            return;
        }
        ThreadUtil.executeUI(() -> listener.onResult(code, errorMsg));
    }
}
