// Stand-in for Tinker's com.tencent.tinker.lib.reporter.DefaultLoadReporter (Tencent Tinker
// 1.9.15.x), relocated to com.teltatra.sdk.allin.tinker; the callbacks the SDK overrides, called by
// the Tinker stand-in at start-up and when the patch listener refuses a patch.
package com.teltatra.sdk.allin.tinker.lib.reporter;

import android.content.Context;

import com.teltatra.sdk.allin.tinker.lib.tinker.Tinker;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareConstants;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchFileUtil;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerInternals;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerLog;

import java.io.File;

/**
 * Logs each load event; a broken recorded patch is cleaned, and a load exception also switches
 * Tinker off until it is switched on again.
 */
public class DefaultLoadReporter {
    private static final String TAG = "Tinker.DefaultLoadReporter";
    protected final Context context;

    public DefaultLoadReporter(Context context) {
        this.context = context;
    }

    public void onLoadPatchListenerReceiveFail(File patchFile, int errorCode) {
        ShareTinkerLog.i(TAG, "patch loadReporter onLoadPatchListenerReceiveFail: patch receive fail: %s, code: %d",
                patchFile == null ? null : patchFile.getAbsolutePath(), errorCode);
    }

    public void onLoadException(Throwable e, int errorCode) {
        ShareTinkerLog.e(TAG, "patch loadReporter onLoadException: code: %d", errorCode, e);
        ShareTinkerInternals.setTinkerDisableWithSharedPreferences(context);
        Tinker.with(context).cleanPatch();
    }

    /**
     * Cleans the patch in whichever process reports the mismatch, and so do the two methods after
     * this one; Tinker's own reporter cleans only when called in the main process.
     */
    public void onLoadFileMd5Mismatch(File file, int fileType) {
        ShareTinkerLog.i(TAG, "patch load Reporter onLoadFileMd5Mismatch: file: %s, fileType: %d",
                file == null ? null : file.getAbsolutePath(), fileType);
        Tinker.with(context).cleanPatch();
    }

    public void onLoadFileNotFound(File file, int fileType, boolean isDirectory) {
        ShareTinkerLog.i(TAG, "patch loadReporter onLoadFileNotFound: file: %s, fileType: %d, isDirectory: %b",
                file == null ? null : file.getAbsolutePath(), fileType, isDirectory);
        Tinker.with(context).cleanPatch();
    }

    public void onLoadPackageCheckFail(File patchFile, int errorCode) {
        ShareTinkerLog.i(TAG, "patch loadReporter onLoadPackageCheckFail: load patch package check fail file: %s, code: %d",
                patchFile == null ? null : patchFile.getAbsolutePath(), errorCode);
        Tinker.with(context).cleanPatch();
    }

    public void onLoadPatchInfoCorrupted(String oldVersion, String newVersion, File patchInfoFile) {
        ShareTinkerLog.i(TAG, "patch loadReporter onLoadPatchInfoCorrupted: patch info file damage: %s, from version: %s to version: %s",
                patchInfoFile == null ? null : patchInfoFile.getAbsolutePath(), oldVersion, newVersion);
        Tinker.with(context).cleanPatch();
    }

    public void onLoadInterpret(int type, Throwable e) {
        ShareTinkerLog.i(TAG, "patch loadReporter onLoadInterpret: type: %d", type, e);
    }

    /**
     * The old version's files are deleted; the current version's directory stays.
     */
    public void onLoadPatchVersionChanged(String oldVersion, String newVersion, File patchDirectoryFile, String currentPatchName) {
        // Deletes the other version directories in any process and stops no process, unlike
        // Tinker, which does this only in the main process and then kills the app's other
        // processes.
        ShareTinkerLog.i(TAG, "patch loadReporter onLoadPatchVersionChanged: patch version change from %s to %s",
                oldVersion, newVersion);
        if (patchDirectoryFile == null || currentPatchName == null) {
            return;
        }
        File[] files = patchDirectoryFile.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory() && name.startsWith(ShareConstants.PATCH_BASE_NAME) && !name.equals(currentPatchName)) {
                SharePatchFileUtil.deleteDir(file);
            }
        }
    }

    /**
     * Only logs here; Tinker's reporter also queues an idle task on the main looper that retries
     * an interrupted patch run.
     */
    public void onLoadResult(File patchDirectory, int loadCode, long cost) {
        ShareTinkerLog.i(TAG, "patch loadReporter onLoadResult: patch load result, path: %s, code: %d, cost: %dms",
                patchDirectory == null ? null : patchDirectory.getAbsolutePath(), loadCode, cost);
    }
}
