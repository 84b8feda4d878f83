// Stand-in for Tinker's com.tencent.tinker.lib.reporter.DefaultPatchReporter (Tencent Tinker
// 1.9.15.x), relocated to com.teltatra.sdk.allin.tinker; the callbacks the SDK overrides, called by
// the Tinker stand-in's patch run.
package com.teltatra.sdk.allin.tinker.lib.reporter;

import android.content.Context;
import android.content.Intent;

import com.teltatra.sdk.allin.tinker.lib.tinker.Tinker;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchInfo;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerInternals;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerLog;

import java.io.File;
import java.util.List;

/**
 * Logs each patch event; a patch exception switches Tinker off until it is switched on again, and
 * corrupted patch info is cleaned.
 */
public class DefaultPatchReporter {
    private static final String TAG = "Tinker.DefaultPatchReporter";
    protected final Context context;

    public DefaultPatchReporter(Context context) {
        this.context = context;
    }

    /**
     * Only logs; Tinker's reporter also hands the intent to UpgradePatchRetry, so a run cut short
     * can be retried at the next start.
     */
    public void onPatchServiceStart(Intent intent) {
        ShareTinkerLog.i(TAG, "patchReporter onPatchServiceStart: patch service start");
    }

    /**
     * Never called by the stand-in: it compiles no dex.
     */
    public void onPatchDexOptFail(File patchFile, List<File> dexFiles, Throwable t) {
        ShareTinkerLog.i(TAG, "patchReporter onPatchDexOptFail: dex opt fail path: %s",
                patchFile == null ? null : patchFile.getAbsolutePath(), t);
    }

    public void onPatchException(File patchFile, Throwable e) {
        ShareTinkerLog.e(TAG, "patchReporter onPatchException: patch exception path: %s",
                patchFile == null ? null : patchFile.getAbsolutePath(), e);
        ShareTinkerInternals.setTinkerDisableWithSharedPreferences(context);
    }

    public void onPatchInfoCorrupted(File patchFile, String oldVersion, String newVersion) {
        ShareTinkerLog.i(TAG, "patchReporter onPatchInfoCorrupted: patch info is corrupted. old: %s, new: %s",
                oldVersion, newVersion);
        Tinker.with(context).cleanPatch();
    }

    public void onPatchPackageCheckFail(File patchFile, int errorCode) {
        ShareTinkerLog.i(TAG, "patchReporter onPatchPackageCheckFail: package check failed. path: %s, code: %d",
                patchFile == null ? null : patchFile.getAbsolutePath(), errorCode);
    }

    public void onPatchResult(File patchFile, boolean success, long cost) {
        ShareTinkerLog.i(TAG, "patchReporter onPatchResult: patch all result path: %s, success: %b, cost: %d",
                patchFile == null ? null : patchFile.getAbsolutePath(), success, cost);
    }

    public void onPatchTypeExtractFail(File patchFile, File extractTo, String filename, int fileType) {
        ShareTinkerLog.i(TAG, "patchReporter onPatchTypeExtractFail: file extract fail type: %d, path: %s, extractTo: %s, filename: %s",
                fileType, patchFile == null ? null : patchFile.getPath(),
                extractTo == null ? null : extractTo.getPath(), filename);
    }

    public void onPatchVersionCheckFail(File patchFile, SharePatchInfo oldPatchInfo, String patchFileVersion) {
        ShareTinkerLog.i(TAG, "patchReporter onPatchVersionCheckFail: patch version exist. path: %s, version: %s, old: %s",
                patchFile == null ? null : patchFile.getAbsolutePath(), patchFileVersion, oldPatchInfo);
    }
}
