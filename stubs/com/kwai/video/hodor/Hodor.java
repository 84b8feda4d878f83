// Stand-in for the maker's Hodor downloader (com.kwai.video.hodor, native code, not served): written
// for the members KwaiDownloadManager calls. Hodor downloads into its own cache over the maker's
// network stack; the stand-in downloads over the JVM's HttpURLConnection on a few worker threads.
package com.kwai.video.hodor;

import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The download engine: its cache directory and the queue of running tasks, one per cache key.
 */
public class Hodor {

    private static final String CACHE_DIR = "hodor";
    private static volatile Hodor sInstance;

    private final File cacheDir;
    private final Map<String, ResourceDownloadTask> queue = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "hodor-download");
        thread.setDaemon(true);
        return thread;
    });

    private Hodor(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * Sets the engine up once, with its cache under the app's cache directory. config and
     * libraryLoader tune and load the native engine in the real Hodor; the stand-in takes none.
     */
    public static synchronized void initialize(Context context, String config, Object libraryLoader) {
        if (sInstance != null) {
            return;
        }
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        dir.mkdirs();
        sInstance = new Hodor(dir);
        HodorConfig.log(1, "hodor initialized, cache " + dir.getAbsolutePath());
    }

    public static Hodor instance() {
        if (sInstance == null) {
            throw new IllegalStateException("Hodor is not initialized");
        }
        return sInstance;
    }

    /**
     * Deletes the cached file of that key. cacheType 1 is the resource-download cache, the only one
     * the stand-in has.
     */
    public void deleteCacheByKey(String cacheKey, int cacheType) {
        File file = cacheFile(cacheKey);
        if (file.exists() && file.delete()) {
            HodorConfig.log(0, "cache deleted: " + cacheKey);
        }
    }

    File cacheFile(String cacheKey) {
        return new File(cacheDir, cacheKey);
    }

    /**
     * Queues the task unless one with its cache key is queued or running.
     */
    boolean submit(ResourceDownloadTask task) {
        if (queue.putIfAbsent(task.getCacheKey(), task) != null) {
            HodorConfig.log(2, "task already in queue: " + task.getCacheKey());
            return false;
        }
        executor.execute(() -> task.run(this));
        return true;
    }

    /**
     * Takes the task off the queue, before its final state is reported.
     */
    void finished(ResourceDownloadTask task) {
        queue.remove(task.getCacheKey(), task);
    }
}
