package com.teltatra.sdk.allin.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The core's background thread. Work runs one task at a time in the order given, so events
 * passed through it keep their order.
 */
public class ThreadExecutors {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "allin-core");
        thread.setDaemon(true);
        return thread;
    });

    public static void exec(Runnable runnable) {
        if (runnable != null) {
            EXECUTOR.execute(runnable);
        }
    }
}
