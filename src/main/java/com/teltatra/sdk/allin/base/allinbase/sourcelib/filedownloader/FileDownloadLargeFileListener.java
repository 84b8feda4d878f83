package com.teltatra.sdk.allin.base.allinbase.sourcelib.filedownloader;

/**
 * Progress of a download task, called on the main thread with byte counts as longs (files over
 * 2 GB). Follows the listener of the FileDownloader library.
 */
public abstract class FileDownloadLargeFileListener {

    /**
     * The task is queued; totalBytes is -1 while unknown.
     */
    protected abstract void pending(BaseDownloadTask task, long soFarBytes, long totalBytes);

    /**
     * Bytes arrived; totalBytes is -1 when the server sends no length.
     */
    protected abstract void progress(BaseDownloadTask task, long soFarBytes, long totalBytes);

    /**
     * Stopped by pauseAll; starting the same url and path again resumes it.
     */
    protected abstract void paused(BaseDownloadTask task, long soFarBytes, long totalBytes);

    /**
     * The file is complete at the task's path.
     */
    protected abstract void completed(BaseDownloadTask task);

    /**
     * Failed after all retries.
     */
    protected abstract void error(BaseDownloadTask task, Throwable e);

    /**
     * Not started: a task for the same path is already running.
     */
    protected abstract void warn(BaseDownloadTask task);
}
