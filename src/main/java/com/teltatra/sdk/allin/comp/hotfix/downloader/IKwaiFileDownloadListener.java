/*
 * Receives a download's finished file path, error code and reason, byte progress with speed, or
 * paused byte counts.
 */
package com.teltatra.sdk.allin.comp.hotfix.downloader;

public interface IKwaiFileDownloadListener {

    void completed(String filePath);

    void error(int errorCode, String reason);

    void progress(long currentBytes, long totalBytes, long speed);

    void paused(long downloadedBytes, long totalBytes);

}
