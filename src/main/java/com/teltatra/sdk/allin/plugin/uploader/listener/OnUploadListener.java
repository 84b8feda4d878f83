package com.teltatra.sdk.allin.plugin.uploader.listener;

import java.util.Map;

/**
 * Progress and end of one upload, on the main thread.
 */
public interface OnUploadListener {
    /**
     * @param progress the share sent so far, 0 to 1
     */
    void onProgress(String taskId, double progress);

    /**
     * code 1 on success, with "resourceId" (the server's id of the file) and "url" in result;
     * otherwise an error code and a null result.
     */
    void onComplete(String taskId, int code, String msg, Map<String, Object> result);
}
