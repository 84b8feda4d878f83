// Stand-in for the maker's Hodor downloader (com.kwai.video.hodor, native code, not served): written
// for the members KwaiDownloadManager calls. One resource download: a list of mirror URLs tried in
// turn, retries, MD5 check, speed limit, and the states Hodor reports.
package com.kwai.video.hodor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * A download into Hodor's cache, reported through {@link ResourceDownloadCallback}.
 */
public class ResourceDownloadTask {

    /** Task states of {@link TaskInfo#getTaskState()}. */
    public static final int STATE_RUNNING = 0;
    public static final int STATE_FINISHED = 1;
    public static final int STATE_CANCELED = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_PAUSED = 4;

    /** Save mode: the finished file moves from the cache to the expected save path. */
    public static final int SAVE_MODE_MOVE_TO_PATH = 2;

    /** Error codes: an HTTP status is reported as itself. */
    public static final int ERROR_IO = -1;
    public static final int ERROR_MD5_MISMATCH = -2;

    private static final int TIMEOUT_MS = 10_000;
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final String[] urls;
    private final Map<String, String> headers;
    private final String cacheKey;
    private final TaskInfo taskInfo = new TaskInfo();

    private String expectSavePath;
    private boolean deleteCacheOnCancel;
    private int saveMode;
    private boolean enableMd5sumVerify;
    private int maxSpeedKbps;
    private String md5sum;
    private int taskMaxRetryCount;
    private ResourceDownloadCallback callback;

    public ResourceDownloadTask(String[] urls, HashMap<String, String> headers, String cacheKey) {
        if (urls == null || urls.length == 0) {
            throw new IllegalArgumentException("no url to download");
        }
        this.urls = urls.clone();
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
        this.cacheKey = cacheKey;
    }

    public void setExpectSavePath(String expectSavePath) {
        this.expectSavePath = expectSavePath;
    }

    /** The stand-in has no cancel: kept for the task's settings only. */
    public void setDeleteCacheOnCancel(boolean deleteCacheOnCancel) {
        this.deleteCacheOnCancel = deleteCacheOnCancel;
    }

    public void setSaveMode(int saveMode) {
        this.saveMode = saveMode;
    }

    public void setEnableMd5sumVerify(boolean enable) {
        this.enableMd5sumVerify = enable;
    }

    /** 0 or less: no limit. */
    public void setMaxSpeedKbps(int maxSpeedKbps) {
        this.maxSpeedKbps = maxSpeedKbps;
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = md5sum;
    }

    /** Attempts after the first; each retry takes the next mirror URL. */
    public void setTaskMaxRetryCount(int count) {
        this.taskMaxRetryCount = Math.max(0, count);
    }

    public void setResourceDownloadCallback(ResourceDownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts the download unless a task with the same cache key is already queued.
     */
    public boolean submitIfNotInQueue() {
        return Hodor.instance().submit(this);
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    void run(Hodor hodor) {
        File cacheFile = hodor.cacheFile(cacheKey);
        for (int attempt = 0; attempt <= taskMaxRetryCount; attempt++) {
            String url = urls[attempt % urls.length];
            taskInfo.currentUrl = url;
            taskInfo.state = STATE_RUNNING;
            report();
            try {
                download(url, cacheFile);
                File result = cacheFile;
                if (saveMode == SAVE_MODE_MOVE_TO_PATH && expectSavePath != null) {
                    result = moveTo(cacheFile, new File(expectSavePath));
                }
                taskInfo.cacheFilePath = result.getAbsolutePath();
                taskInfo.state = STATE_FINISHED;
                HodorConfig.log(1, "download finished: " + url + " -> " + taskInfo.cacheFilePath);
                hodor.finished(this);
                report();
                return;
            } catch (DownloadException e) {
                taskInfo.errorCode = e.code;
                taskInfo.errorMsg = e.getMessage();
            } catch (IOException e) {
                taskInfo.errorCode = ERROR_IO;
                taskInfo.errorMsg = String.valueOf(e.getMessage());
            }
            cacheFile.delete();
            HodorConfig.log(2, "attempt " + (attempt + 1) + " of " + url + " failed: " + taskInfo.errorMsg);
        }
        taskInfo.state = STATE_FAILED;
        hodor.finished(this);
        report();
    }

    private void download(String url, File cacheFile) throws IOException, DownloadException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new DownloadException(status, "HTTP " + status + " for " + url);
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            taskInfo.totalBytes = connection.getContentLengthLong();
            taskInfo.progressBytes = 0;
            File parent = cacheFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long begin = System.currentTimeMillis();
            long lastReport = begin;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(cacheFile)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    taskInfo.progressBytes += read;
                    long now = System.currentTimeMillis();
                    // bytes * 8 / ms = kbit/s
                    taskInfo.speedKbps = taskInfo.progressBytes * 8 / Math.max(1, now - begin);
                    throttle(begin, now);
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        report();
                    }
                }
            }
            if (taskInfo.totalBytes <= 0) {
                taskInfo.totalBytes = taskInfo.progressBytes;
            }
            report();
            if (enableMd5sumVerify && md5sum != null && !md5sum.isEmpty()) {
                String actual = hex(digest.digest());
                if (!actual.equalsIgnoreCase(md5sum)) {
                    throw new DownloadException(ERROR_MD5_MISMATCH, "md5 mismatch: expected " + md5sum
                            + ", got " + actual);
                }
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sleeps while the average speed is above the limit.
     */
    private void throttle(long begin, long now) {
        if (maxSpeedKbps <= 0) {
            return;
        }
        long dueMs = taskInfo.progressBytes * 8 / maxSpeedKbps;
        long ahead = dueMs - (now - begin);
        if (ahead > 0) {
            try {
                Thread.sleep(ahead);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static File moveTo(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (to.exists() && !to.delete()) {
            throw new IOException("cannot replace " + to);
        }
        if (!from.renameTo(to)) {
            throw new IOException("cannot move " + from + " to " + to);
        }
        return to;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private void report() {
        ResourceDownloadCallback cb = callback;
        if (cb != null) {
            cb.onTaskStatusChanged(taskInfo);
        }
    }

    private static final class DownloadException extends Exception {
        final int code;

        DownloadException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * What a task reports: its state, progress, speed, result file or error.
     */
    public interface ResourceDownloadCallback {
        void onTaskStatusChanged(TaskInfo taskInfo);

        /** CDN statistics of a finished attempt; the stand-in sends none. */
        void onCdnReport(TaskInfo taskInfo);
    }

    /**
     * A task's state as last reported.
     */
    public static class TaskInfo {
        volatile int state = STATE_RUNNING;
        volatile long progressBytes;
        volatile long totalBytes;
        volatile long speedKbps;
        volatile String cacheFilePath;
        volatile int errorCode;
        volatile String errorMsg;
        volatile String currentUrl;

        public int getTaskState() {
            return state;
        }

        public long getProgressBytes() {
            return progressBytes;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        public long getCurrentSpeedKbps() {
            return speedKbps;
        }

        /** The finished file: the expected save path in save mode 2, else the cache file. */
        public String getCacheFilePath() {
            return cacheFilePath;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public String getCurrentUrl() {
            return currentUrl;
        }
    }
}
