package com.teltatra.sdk.allin.core.allin.log;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinPluginInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log files: one file a day under &lt;external files&gt;/.AllInSdk/log (the app's files
 * dir when there is no external storage), written by Flog once {@link #initLog()} has run. That
 * folder is what LogReportManager zips and uploads.
 */
public class AllinLogManager {
    private static final String TAG = "AllinLogManager";

    private static final String LOG_DIR_NAME = "log";
    private static final String LOG_FILE_PREFIX = "allin_";
    private static final String LOG_FILE_SUFFIX = ".log";
    /** Older day files are deleted when the log is set up. */
    private static final int MAX_LOG_FILES = 7;
    /** Id under which a log plugin would appear in the SDK's plugin list (AllinPluginInfo). */
    private static final String LOG_PLUGIN_ID = "android-log";

    private volatile String logRootPath = "";

    private static class Holder {
        private static final AllinLogManager INS = new AllinLogManager();
    }

    public static AllinLogManager getInstance() {
        return Holder.INS;
    }

    private AllinLogManager() {
    }

    /**
     * Creates the log folder, removes all but the newest day files and points Flog at today's
     * file. Needs AllinBaseManager's context; runs off the main thread (AllinBaseManager).
     */
    public void initLog() {
        String rootPath = getLogRootPath();
        if (TextUtils.isEmpty(rootPath)) {
            Flog.w(TAG, "initLog, no context, log stays in logcat only");
            return;
        }
        File dir = new File(rootPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Flog.e(TAG, "initLog, cannot create " + rootPath);
            return;
        }
        deleteOldFiles(dir);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File logFile = new File(dir, LOG_FILE_PREFIX + day + LOG_FILE_SUFFIX);
        Flog.setLogFile(logFile);
        Flog.i(TAG, "initLog, log file: " + logFile.getAbsolutePath());
    }

    /**
     * True when a log plugin listed in the SDK's plugin list takes care of the server-ordered
     * log upload; otherwise ConfigTask hands the order to LogReportManager.
     */
    public boolean hasLogPlugin() {
        try {
            return AllinPluginInfo.getAllPluginsInfo() != null
                    && AllinPluginInfo.getPluginInfo(LOG_PLUGIN_ID) != null;
        } catch (Exception e) {
            Flog.e(TAG, "hasLogPlugin exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * The folder of the log files, "" while AllinBaseManager has no context.
     */
    public String getLogRootPath() {
        if (!TextUtils.isEmpty(logRootPath)) {
            return logRootPath;
        }
        String allinRoot = AllinBaseManager.getInstance().getAllinRootDir();
        if (TextUtils.isEmpty(allinRoot)) {
            Context context = AllinBaseManager.getInstance().getContext();
            if (context == null) {
                return "";
            }
            allinRoot = context.getFilesDir().getAbsolutePath() + "/.AllInSdk";
        }
        logRootPath = allinRoot + File.separator + LOG_DIR_NAME;
        return logRootPath;
    }

    private void deleteOldFiles(File dir) {
        File[] files = dir.listFiles((d, name) -> name.startsWith(LOG_FILE_PREFIX) && name.endsWith(LOG_FILE_SUFFIX));
        if (files == null || files.length < MAX_LOG_FILES) {
            return;
        }
        // Day files sort by name; keep the newest MAX_LOG_FILES - 1 and today's new one.
        Arrays.sort(files);
        for (int i = 0; i <= files.length - MAX_LOG_FILES; i++) {
            if (!files[i].delete()) {
                Flog.w(TAG, "cannot delete old log " + files[i].getName());
            }
        }
    }
}
