/*
 * Extends Tinker's default load reporter so that each load callback, after the base handling, also
 * sends an allin_sdk_tinker_patch_load_result event through TinkerReport. The result code depends
 * on the case: -1 to -8 for the failure kinds, 1 for a first successful load and 2 for a version
 * change. Every report is handed to ThreadUtil.execute. The tid is looked up in the
 * allin_hotfix_info MMKV store by the patch file's MD5 unless the callback's map supplies its own,
 * and a per-MD5 flag in the same store keeps success from being reported twice. A patch that was
 * already applied is moved to the active slot through TinkerPatchManager when its MD5 differs.
 */
package com.teltatra.sdk.allin.hotfix.reporter;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.hotfix.TinkerPatchManager;
import com.teltatra.sdk.allin.hotfix.utils.PatchIdUtil;
import com.teltatra.sdk.allin.tinker.lib.reporter.DefaultLoadReporter;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchFileUtil;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TinkerLoadReporter extends DefaultLoadReporter {
    private static final String TAG = "TinkerLoadReporter";

    public TinkerLoadReporter(Context context) {
        super(context);
    }

    @Override
    public void onLoadPatchListenerReceiveFail(final File patchFile, int returnCode) {
        super.onLoadPatchListenerReceiveFail(patchFile, returnCode);
        // The tid is taken before the move below can take the file away.
        int tid = PatchIdUtil.getPatchId(patchFile);
        // -6: this patch version has already been applied
        if (returnCode == -6) {
            //迁移补丁
            tryMovePatchToActive(patchFile);
        }

        // Result -1. The tid in this map is merged after the looked-up one, so it replaces that
        // value in the event.
        Map<String, Object> map = new HashMap<>();
        map.put("errorCode", returnCode);
        map.put("tid", tid);
        reportLoadPatchResult(-1, patchFile, map);
    }

    /**
     * 尝试迁移补丁
     */
    private void tryMovePatchToActive(final File patchFile) {
        // Runs through ThreadUtil. The move is skipped when the file's MD5 equals the active
        // slot's MD5, so a patch that is already active is not moved again.
        Flog.d(TAG, "The patch has been applied, try moving to active，patchFile=" + patchFile.getAbsolutePath());
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                String patchFileMd5 = SharePatchFileUtil.getMD5(patchFile);
                if (!TinkerPatchManager.getInstance().getPatchMd5("active").equals(patchFileMd5)) {
                    TinkerPatchManager.getInstance().movePatchToActive(patchFile);
                }
            }
        });
    }

    @Override
    public void onLoadException(Throwable e, int errorCode) {
        super.onLoadException(e, errorCode);
        // Result -2. No file is passed, and errorMsg is added only when a throwable is given.
        Map<String, Object> map = new HashMap<>();
        map.put("errorCode", errorCode);
        if (e != null) {
            map.put("errorMsg", e.getMessage());
        }
        reportLoadPatchResult(-2, null, map);
    }

    @Override
    public void onLoadFileMd5Mismatch(File file, int fileType) {
        super.onLoadFileMd5Mismatch(file, fileType);
        // Result -3. The path is reported as an empty string when the file is null or no longer
        // exists.
        String filePatch = file != null && file.exists() ? file.getAbsolutePath() : "";
        Map<String, Object> map = new HashMap<>();
        map.put("filePatch", filePatch);
        map.put("fileType", fileType);
        reportLoadPatchResult(-3, null, map);
    }

    @Override
    public void onLoadFileNotFound(File file, int fileType, boolean isDirectory) {
        super.onLoadFileNotFound(file, fileType, isDirectory);
        String filePatch = file != null && file.exists() ? file.getAbsolutePath() : "";
        // Result -4, with the same empty-path rule plus the isDirectory flag.
        Map<String, Object> map = new HashMap<>();
        map.put("filePatch", filePatch);
        map.put("fileType", fileType);
        map.put("isDirectory", isDirectory);
        reportLoadPatchResult(-4, null, map);
    }

    @Override
    public void onLoadPackageCheckFail(File file, int errorCode) {
        super.onLoadPackageCheckFail(file, errorCode);
        Map<String, Object> map = new HashMap<>();
        // Result -5. The file is passed on, so the tid lookup uses this file's MD5.
        map.put("errorCode", errorCode);
        reportLoadPatchResult(-5, file, map);
    }

    @Override
    public void onLoadPatchInfoCorrupted(String oldVersion, String newVersion, File patchInfoFile) {
        super.onLoadPatchInfoCorrupted(oldVersion, newVersion, patchInfoFile);
        String patchInfoFilePath = patchInfoFile != null && patchInfoFile.exists() ? patchInfoFile.getAbsolutePath() : "";
        // Result -6 here is separate from return code -6 in onLoadPatchListenerReceiveFail. The
        // info file path is sent as an empty string when the file is null or missing.
        Map<String, Object> map = new HashMap<>();
        map.put("oldVersion", oldVersion);
        map.put("newVersion", newVersion);
        map.put("patchInfoFile", patchInfoFilePath);
        reportLoadPatchResult(-6, null, map);
    }

    @Override
    public void onLoadInterpret(int type, Throwable e) {
        super.onLoadInterpret(type, e);
        // Result -7, with errorMsg added only when a throwable is given.
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        if (e != null) {
            map.put("errorMsg", e.getMessage());
        }
        reportLoadPatchResult(-7, null, map);
    }

    @Override
    public void onLoadPatchVersionChanged(String oldVersion, String newVersion, File patchDirectoryFile, String currentPatchName) {
        super.onLoadPatchVersionChanged(oldVersion, newVersion, patchDirectoryFile, currentPatchName);
        // Result 2 marks a version change. The directory path is added only when the directory
        // exists.
        Map<String, Object> map = new HashMap<>();
        map.put("oldVersion", oldVersion);
        map.put("newVersion", newVersion);
        map.put("currentPatchName", currentPatchName);
        if (patchDirectoryFile != null && patchDirectoryFile.exists()) {
            String patchDirectoryPath = patchDirectoryFile.getAbsolutePath();
            map.put("patchDirectoryFile", patchDirectoryPath);
        }
        reportLoadPatchResult(2, null, map);
    }

    @Override
    public void onLoadResult(File patchDirectory, int loadCode, long cost) {
        super.onLoadResult(patchDirectory, loadCode, cost);
        // The patch MD5 is the newVersion recorded in the patch info file. It becomes the key for
        // both the tid lookup and the once-only success flag.
        String patchMd5 = getPatchMd5(patchDirectory);
        reportLoadResult(loadCode, cost, patchMd5);
    }

    /**
     * Returns an empty string when the directory is null or missing, or when the patch info can't
     * be read. Otherwise it returns newVersion from the info file, read under its lock file.
     */
    private String getPatchMd5(File patchDirectory) {
        String patchMd5 = "";
        if (patchDirectory != null && patchDirectory.exists()) {
            final File patchInfoFile = SharePatchFileUtil.getPatchInfoFile(patchDirectory.getAbsolutePath());
            final File patchInfoLockFile = SharePatchFileUtil.getPatchInfoLockFile(patchDirectory.getAbsolutePath());
            SharePatchInfo sharePatchInfo = SharePatchInfo.readAndCheckPropertyWithLock(patchInfoFile, patchInfoLockFile);
            if (sharePatchInfo != null) {
                patchMd5 = sharePatchInfo.newVersion;
            }
        }
        return patchMd5;
    }

    /**
     * 上报加载补丁结果
     */
    private void reportLoadResult(final int loadCode, final long cost, final String patchMd5) {
        // Runs through ThreadUtil. Nothing is reported when the active, download and backup slots
        // all have an empty MD5.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                String activeMd5 = TinkerPatchManager.getInstance().getPatchMd5("active");
                String downloadMd5 = TinkerPatchManager.getInstance().getPatchMd5("download");
                String backupMd5 = TinkerPatchManager.getInstance().getPatchMd5("backup");
                if (TextUtils.isEmpty(activeMd5) && TextUtils.isEmpty(downloadMd5) && TextUtils.isEmpty(backupMd5)) {
                    return;
                }

                int patchId = PatchIdUtil.getPatchId(patchMd5);
                if (loadCode == 0) {
                    // Success is reported once per patch. For an MD5 of abc the key is
                    // abc_report_success_state, and once that flag is true, later successful loads
                    // of the patch return here.
                    String reportStateKey = patchMd5 + "_report_success_state";
                    if (MMKVUtils.getBoolean("allin_hotfix_info", reportStateKey, false)) {
                        return;
                    }

                    //补丁加载成功！
                    Map<String, Object> map = new HashMap<>();
                    map.put("cost", cost);
                    map.put("tid", patchId);
                    reportLoadPatchResult(1, null, map);

                    MMKVUtils.putBoolean("allin_hotfix_info", reportStateKey, true);
                } else {
                    //补丁加载失败
                    Map<String, Object> map = new HashMap<>();
                    map.put("errorCode", loadCode);
                    map.put("tid", patchId);
                    reportLoadPatchResult(-8, null, map);
                }
            }
        });
    }

    /**
     * The tid comes from the allin_hotfix_info store, keyed by the MD5 of patchFile, and is 0 when
     * there is no entry. Map entries are merged last, so they replace result or tid.
     */
    private void reportLoadPatchResult(final int result, final File patchFile, final Map<String, Object> map) {
        ThreadUtil.execute(() -> {
            String patchMd5 = SharePatchFileUtil.getMD5(patchFile);
            int tid = MMKVUtils.getInt("allin_hotfix_info", patchMd5, 0);

            Map<String, Object> dataObj = new HashMap<>();
            dataObj.put("result", result);
            dataObj.put("tid", tid);
            if (map != null) {
                dataObj.putAll(map);
            }
            TinkerReport.onLoadPatchResult(dataObj);
        });
    }
}
