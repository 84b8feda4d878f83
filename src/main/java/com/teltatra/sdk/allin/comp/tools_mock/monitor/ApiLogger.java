package com.teltatra.sdk.allin.comp.tools_mock.monitor;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Test tool: writes the API monitor's lines, time-stamped, to a file of its own per start:
 * api_&lt;time&gt;.log under the app's external files dir "allin_api_monitor" (Android 10 and up),
 * or the shared storage folder AllinSdk/api_monitor below that (which needs
 * WRITE_EXTERNAL_STORAGE). Lines before start() are dropped.
 */
public class ApiLogger {
    private static final String TAG = "mock_monitor";

    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile File logFile;

    public void start() {
        if (logFile != null) {
            return;
        }
        File dir = logDir();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            Flog.e(TAG, "api monitor log dir unavailable: " + dir);
            return;
        }
        logFile = new File(dir, "api_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".log");
        Flog.d(TAG, "api monitor log: " + logFile.getAbsolutePath());
        log("api monitor started");
    }

    /**
     * The file of this start; null before start().
     */
    public File getLogFile() {
        return logFile;
    }

    public void log(final String line) {
        final File file = logFile;
        if (file == null) {
            return;
        }
        final String stamped = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line + "\n";
        writer.execute(() -> {
            try (Writer out = new FileWriter(file, true)) {
                out.write(stamped);
            } catch (IOException e) {
                Flog.e(TAG, "api monitor write failed: " + e.getMessage());
            }
        });
    }

    private static File logDir() {
        Context context = AllinBaseManager.getInstance().getContext();
        if (Build.VERSION.SDK_INT >= 29) {
            File dir = context == null ? null : context.getExternalFilesDir("allin_api_monitor");
            return dir != null ? dir : context == null ? null : new File(context.getFilesDir(), "allin_api_monitor");
        }
        return new File(Environment.getExternalStorageDirectory(), "AllinSdk" + File.separator + "api_monitor");
    }
}
