package com.teltatra.sdk.allin.base.allinbase.sourcelib.filedownloader;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.OkHttpClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * File downloads over HTTP(S) in the calling app's process, with the API of the FileDownloader
 * library the SDK bundled: create a task for a url, set its path and listener, start it. A paused
 * or failed download keeps its partial file and resumes with a Range request.
 */
public class FileDownloader {

    private static final int CONNECT_TIMEOUT_SECONDS = 15;
    private static final int READ_TIMEOUT_SECONDS = 30;

    private static volatile FileDownloader sInstance;

    private final OkHttpClient mClient;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "FileDownloader");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Running tasks by target path.
     */
    private final Map<String, BaseDownloadTask> mRunning = new ConcurrentHashMap<>();

    private FileDownloader() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Called once by the app before downloading. Targets are absolute paths, so the context is
     * not needed; the shared client is built here.
     */
    public static void setup(Context context) {
        getImpl();
    }

    public static FileDownloader getImpl() {
        if (sInstance == null) {
            synchronized (FileDownloader.class) {
                if (sInstance == null) {
                    sInstance = new FileDownloader();
                }
            }
        }
        return sInstance;
    }

    public BaseDownloadTask create(String url) {
        return new BaseDownloadTask(this, url);
    }

    /**
     * Pauses every running task; each reports paused.
     */
    public void pauseAll() {
        for (BaseDownloadTask task : mRunning.values()) {
            task.pause();
        }
    }

    OkHttpClient getClient() {
        return mClient;
    }

    void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }

    /**
     * False when a task for the same path is already running.
     */
    boolean markRunning(BaseDownloadTask task) {
        return mRunning.putIfAbsent(task.getPath(), task) == null;
    }

    void markFinished(BaseDownloadTask task) {
        mRunning.remove(task.getPath(), task);
    }
}
