// Stand-in for the maker's Aegon network library (com.kuaishou.aegon, native code, not served):
// written for the members KwaiDownloadManager calls. Aegon is the network stack Hodor downloads
// through; the Hodor stand-in uses the JVM's HTTP client, so this only records the set-up.
package com.kuaishou.aegon;

import android.content.Context;

import java.io.File;

/**
 * Aegon's one-time set-up: a JSON config and a cache directory.
 */
public class Aegon {

    private static volatile boolean sInitialized;
    private static volatile String sConfig;
    private static volatile File sCacheDir;

    public static boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Keeps the config and creates the cache directory. libraryLoader loads the native library in
     * the real Aegon; the stand-in has none to load.
     */
    public static synchronized void initialize(Context context, String jsonConfig, String cacheDir,
                                               Object libraryLoader) {
        if (context == null) {
            throw new IllegalArgumentException("Aegon needs a context");
        }
        sConfig = jsonConfig;
        if (cacheDir != null) {
            sCacheDir = new File(cacheDir);
            sCacheDir.mkdirs();
        }
        sInitialized = true;
    }
}
