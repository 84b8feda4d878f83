package com.teltatra.sdk.allin.plugin.network.diagnosis.task;

/**
 * Result of a diagnosis task, heard on the task's worker thread.
 */
public interface TaskCallBack {
    /**
     * @param result the task's text output (for a trace route: one line per hop)
     */
    void onFinish(String result);

    void onFailed(Exception ex);
}
