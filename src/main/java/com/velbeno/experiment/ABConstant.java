package com.velbeno.experiment;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Settings of the A/B SDK and the process it runs in.
 * <p>
 * In multi-process mode the main process requests configs and tells the app's other processes by
 * broadcast; those run in subsidiary mode and only read what the main process stored.
 */
public final class ABConstant {

    /** How long the app must stay in the background before returning requests configs again. */
    public static final long DEFAULT_INTERVAL_REQUEST = 10 * 60 * 1000L;

    /** Where the default ABApiService asks for configs. */
    public static final String CONFIG_URL = "https://api.online.example/game/abtest/config";

    private static volatile boolean sMultiProcessMode = false;
    private static volatile boolean sDebug = false;
    private static volatile String sProcessName;

    private ABConstant() {
    }

    /**
     * Set before ABManager.init when the app uses the SDK in more than one process.
     */
    public static void setMultiProcessMode(boolean multiProcessMode) {
        sMultiProcessMode = multiProcessMode;
    }

    public static boolean isInMultiProcessMode() {
        return sMultiProcessMode;
    }

    /**
     * In debug mode a call made in the wrong process mode throws instead of doing nothing.
     */
    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    /**
     * True in multi-process mode when this is not the main process (its name has a ':' suffix,
     * e.g. "com.example:push").
     */
    public static boolean isInSubsidiaryMode() {
        if (!sMultiProcessMode) {
            return false;
        }
        String name = currentProcessName();
        return name != null && name.contains(":");
    }

    private static String currentProcessName() {
        String name = sProcessName;
        if (name != null) {
            return name;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        if (name == null || name.isEmpty()) {
            try (InputStream in = new FileInputStream("/proc/self/cmdline")) {
                byte[] buffer = new byte[256];
                int length = in.read(buffer);
                int end = 0;
                while (end < Math.max(length, 0) && buffer[end] != 0) {
                    end++;
                }
                name = new String(buffer, 0, end, StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                name = null;
            }
        }
        sProcessName = name;
        return name;
    }
}
