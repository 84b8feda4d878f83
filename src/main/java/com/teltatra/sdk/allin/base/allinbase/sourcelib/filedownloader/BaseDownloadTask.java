/*
 * Downloads one url into a file for the shared FileDownloader, which supplies the HTTP client, the
 * worker threads and a map of running tasks keyed by target path. start checks the url and path,
 * claims the path through markRunning, reports pending and hands run to the executor. run calls
 * download up to mAutoRetryTimes + 1 times, renames the temp file onto the target, and releases
 * the path with markFinished before reporting. pause sets a volatile flag that the worker loops
 * read and cancels the call in flight, so the worker ends with paused rather than error. Listener
 * calls all go through post, which runs them on the main thread and skips them when no listener is
 * set.
 */
package com.teltatra.sdk.allin.base.allinbase.sourcelib.filedownloader;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Call;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Request;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Response;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One download of a url to a file. The bytes go to path + ".temp", which is renamed to the path
 * when complete; a temp file left by a pause or failure is resumed with a Range request.
 */
public class BaseDownloadTask {

    private static final String TAG = "BaseDownloadTask";

    private static final String TEMP_SUFFIX = ".temp";

    /**
     * Progress callbacks are at least this far apart.
     */
    private static final long PROGRESS_INTERVAL_MS = 100;

    /**
     * Shared by all tasks, so each task created in the process gets a distinct id, starting at 1.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /**
     * post uses this handler, so callbacks reach the listener on the main thread whichever worker
     * produced them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final FileDownloader mDownloader;
    private final String mUrl;
    private final int mId = NEXT_ID.getAndIncrement();
    private String mPath;
    /**
     * Extra attempts after the first; 0 means a single attempt.
     */
    private int mAutoRetryTimes;
    private FileDownloadLargeFileListener mListener;
    /**
     * pause writes this flag on the caller's thread and the worker reads it, so volatile makes the
     * change visible without locking.
     */
    private volatile boolean mPaused;
    /**
     * Holds the current request so that pause can cancel it; it is null between attempts.
     */
    private volatile Call mCall;

    BaseDownloadTask(FileDownloader downloader, String url) {
        mDownloader = downloader;
        mUrl = url;
    }

    /**
     * The file the download ends up in.
     */
    public BaseDownloadTask setPath(String path) {
        mPath = path;
        return this;
    }

    /**
     * How many times a failed attempt is retried before error is reported.
     */
    public BaseDownloadTask setAutoRetryTimes(int autoRetryTimes) {
        // Negative input is clamped to 0; with 2, run makes up to 3 attempts.
        mAutoRetryTimes = Math.max(0, autoRetryTimes);
        return this;
    }

    public BaseDownloadTask setListener(FileDownloadLargeFileListener listener) {
        mListener = listener;
        return this;
    }

    String getPath() {
        return mPath;
    }

    /**
     * Starts downloading in the background and returns the task id.
     */
    public int start() {
        // Rejected before markRunning, so the path is not claimed.
        if (TextUtils.isEmpty(mUrl) || TextUtils.isEmpty(mPath)) {
            post(() -> mListener.error(this, new IllegalArgumentException("url or path is empty")));
            return mId;
        }
        // putIfAbsent on the path means a second task for a path that is still running, or the
        // same task started twice, gets warn and is not queued.
        if (!mDownloader.markRunning(this)) {
            Flog.w(TAG, "already downloading to " + mPath);
            post(() -> mListener.warn(this));
            return mId;
        }
        // Cleared so that a paused task can be started again to resume.
        mPaused = false;
        File temp = new File(mPath + TEMP_SUFFIX);
        // File.length gives 0 for a missing file; the total is -1 because it is only known after
        // the response.
        final long soFar = temp.length();
        post(() -> mListener.pending(this, soFar, -1));
        mDownloader.execute(this::run);
        return mId;
    }

    void pause() {
        mPaused = true;
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
    }

    private void run() {
        File target = new File(mPath);
        File temp = new File(mPath + TEMP_SUFFIX);
        File parent = target.getParentFile();
        // The folder must exist before FileOutputStream can create the temp file; a failure here
        // surfaces as an IOException in download.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Throwable lastError = null;
        // Each attempt calls download again, which resumes from the temp file's current length.
        for (int attempt = 0; attempt <= mAutoRetryTimes; attempt++) {
            if (mPaused) {
                break;
            }
            try {
                download(temp);
                // download returns normally when paused mid-body, so the flag is checked again
                // before the file is treated as complete.
                if (mPaused) {
                    break;
                }
                // A failed delete or rename counts as a failed attempt and is retried.
                if (target.exists() && !target.delete()) {
                    throw new IOException("cannot replace " + target);
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot move download to " + target);
                }
                Flog.d(TAG, "completed " + mUrl + " -> " + mPath);
                // The path is released before completed is posted, so a listener that starts the
                // same path from completed is not rejected.
                mDownloader.markFinished(this);
                post(() -> mListener.completed(this));
                return;
            } catch (IOException | IllegalArgumentException e) {
                // A cancel from pause also throws here; the flag keeps it from using a retry or
                // reporting error.
                if (mPaused) {
                    break;
                }
                lastError = e;
                Flog.w(TAG, "attempt " + (attempt + 1) + " failed for " + mUrl + ": " + e.getMessage());
            }
        }
        mDownloader.markFinished(this);
        if (mPaused) {
            // The partial bytes stay in the temp file for a later resume.
            final long soFar = temp.length();
            post(() -> mListener.paused(this, soFar, -1));
        } else {
            final Throwable error = lastError;
            post(() -> mListener.error(this, error));
        }
    }

    /**
     * Appends the rest of the file to temp; returns once the body has been read or the task was
     * paused.
     */
    private void download(File temp) throws IOException {
        long offset = temp.exists() ? temp.length() : 0;
        Request.Builder builder = new Request.Builder().url(mUrl);
        if (offset > 0) {
            // For example, a 1000-byte temp file requests bytes=1000-.
            builder.header("Range", "bytes=" + offset + "-");
        }
        Call call = mDownloader.getClient().newCall(builder.build());
        mCall = call;
        try (Response response = call.execute()) {
            if (response.code() == 416 && offset > 0) {
                // The partial file is no longer valid for this resource: start over.
                temp.delete();
                // The next attempt, if any, starts from offset 0; with no retries left, error is
                // reported.
                throw new IOException("range not satisfiable, restarting");
            }
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // Only a 206 means the range was honored; a 200 carries the whole file, so the temp
            // file is overwritten from offset 0.
            boolean append = offset > 0 && response.code() == 206;
            if (!append) {
                offset = 0;
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("empty body");
            }
            long length = body.contentLength();
            // With a 206, contentLength is the remainder: offset 1000 plus length 4000 gives 5000.
            // An unknown or zero length gives -1.
            final long total = length <= 0 ? -1 : offset + length;
            long soFar = offset;
            // Starting at 0 makes the first chunk report at once, unless uptime is under 100 ms.
            long lastProgress = 0;
            try (InputStream in = body.byteStream();
                 FileOutputStream out = new FileOutputStream(temp, append)) {
                byte[] buffer = new byte[8192];
                int read;
                while (!mPaused && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    soFar += read;
                    long now = SystemClock.uptimeMillis();
                    // If 8 KB chunks arrive every 10 ms, this yields about one callback per ten
                    // chunks.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        final long current = soFar;
                        post(() -> mListener.progress(this, current, total));
                    }
                }
            }
            // A body that ends short of a known length is a failure, and the retry resumes from
            // the bytes already written.
            if (!mPaused && total > 0 && soFar < total) {
                throw new IOException("connection closed at " + soFar + " of " + total + " bytes");
            }
            // A final report, so the listener sees the last count that throttling may have
            // skipped.
            if (!mPaused) {
                final long current = soFar;
                post(() -> mListener.progress(this, current, total));
            }
        } finally {
            mCall = null;
        }
    }

    private void post(Runnable runnable) {
        if (mListener != null) {
            MAIN.post(runnable);
        }
    }
}
