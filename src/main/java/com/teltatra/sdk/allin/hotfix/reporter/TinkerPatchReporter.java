/*
 * Extends Tinker's default patch reporter so that each patch-service callback, after the base
 * handling, reports an allin_sdk_tinker_patch_apply_result event through TinkerReport.
 * onPatchServiceStart records the patch id first, so later callbacks in that run can still report
 * it after the file is gone. Each failure callback deletes the patch file and reports a code from
 * -1 to -7. Success reports 1 and moves the patch to the active slot through TinkerPatchManager
 * unless its MD5 already matches. Reports are handed to ThreadUtil.execute.
 */
package com.teltatra.sdk.allin.hotfix.reporter;

import android.content.Context;
import android.content.Intent;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.hotfix.TinkerPatchManager;
import com.teltatra.sdk.allin.hotfix.utils.PatchIdUtil;
import com.teltatra.sdk.allin.tinker.lib.reporter.DefaultPatchReporter;
import com.teltatra.sdk.allin.tinker.lib.tinker.Tinker;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchFileUtil;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TinkerPatchReporter extends DefaultPatchReporter {

    private static final String TAG = "TinkerPatchReporter";

    /**
     * The patch id of the running patch, taken at the service start, before the file is moved or
     * deleted; every report of the run carries it.
     */
    private int tid;

    public TinkerPatchReporter(Context context) {
        super(context);
    }

    @Override
    public void onPatchServiceStart(Intent intent) {
        super.onPatchServiceStart(intent);
        // The patch path comes from the service intent's PATCH_PATH_EXTRA. The id is stored before
        // any failure callback can delete the file.
        tid = PatchIdUtil.getPatchId(new File(intent.getStringExtra(Tinker.PATCH_PATH_EXTRA)));
    }

    @Override
    public void onPatchDexOptFail(File patchFile, List<File> dexFiles, Throwable t) {
        super.onPatchDexOptFail(patchFile, dexFiles, t);
        // Each failure callback deletes the patch file before reporting. The report still carries
        // the tid captured at service start.
        deletePatchFile(patchFile);
        Map<String, Object> map = new HashMap<>();
        if (t != null) {
            map.put("errorMsg", t.getMessage());
        }
        reportApplyPatchResult(-1, patchFile, map);
    }

    @Override
    public void onPatchException(File patchFile, Throwable e) {
        super.onPatchException(patchFile, e);
        deletePatchFile(patchFile);
        Map<String, Object> map = new HashMap<>();
        if (e != null) {
            map.put("errorMsg", e.getMessage());
        }
        reportApplyPatchResult(-2, patchFile, map);
    }

    @Override
    public void onPatchInfoCorrupted(File patchFile, String oldVersion, String newVersion) {
        super.onPatchInfoCorrupted(patchFile, oldVersion, newVersion);
        deletePatchFile(patchFile);
        Map<String, Object> map = new HashMap<>();
        map.put("oldVersion", oldVersion);
        map.put("newVersion", newVersion);
        reportApplyPatchResult(-3, patchFile, map);
    }

    @Override
    public void onPatchPackageCheckFail(File patchFile, int returnCode) {
        super.onPatchPackageCheckFail(patchFile, returnCode);
        deletePatchFile(patchFile);
        Map<String, Object> map = new HashMap<>();
        map.put("errorCode", returnCode);
        reportApplyPatchResult(-4, patchFile, map);
    }

    @Override
    public void onPatchResult(File patchFile, boolean success, long cost) {
        super.onPatchResult(patchFile, success, cost);
        // Success moves the patch to the active slot and reports 1 with the cost. Failure deletes
        // the file and reports -7 with no extra fields.
        if (success) {
            tryMovePatchToActive(patchFile);
            Map<String, Object> map = new HashMap<>();
            map.put("cost", cost);
            reportApplyPatchResult(1, patchFile, map);
        } else {
            deletePatchFile(patchFile);
            reportApplyPatchResult(-7, patchFile, null);
        }
    }

    /**
     * 尝试迁移补丁
     */
    private void tryMovePatchToActive(final File patchFile) {
        Flog.d(TAG, "The patch result success, try moving to active，patchFile=" + patchFile.getAbsolutePath());
        // Runs through ThreadUtil. The move is skipped when the file's MD5 equals the active
        // slot's MD5, so an already active patch is not moved again.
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
    public void onPatchTypeExtractFail(File patchFile, File extractTo, String filename, int fileType) {
        super.onPatchTypeExtractFail(patchFile, extractTo, filename, fileType);
        deletePatchFile(patchFile);
        Map<String, Object> map = new HashMap<>();
        map.put("filename", filename);
        map.put("fileType", fileType);
        // extractTo is reported as an empty string when it is null.
        String extractToPath = extractTo != null ? extractTo.getAbsolutePath() : "";
        map.put("extractTo", extractToPath);
        reportApplyPatchResult(-5, patchFile, map);
    }

    @Override
    public void onPatchVersionCheckFail(File patchFile, SharePatchInfo oldPatchInfo, String patchFileVersion) {
        super.onPatchVersionCheckFail(patchFile, oldPatchInfo, patchFileVersion);
        deletePatchFile(patchFile);
        Map<String, Object> map = new HashMap<>();
        // Result -6 carries only the patch file's version; the old patch info is not sent.
        map.put("patchFileVersion", patchFileVersion);
        reportApplyPatchResult(-6, patchFile, map);
    }

    /**
     * 删除补丁
     */
    private void deletePatchFile(File patchFile) {
        // Errors are caught and logged so that a failed deletion never stops the report that
        // follows. The boolean returned by delete is ignored.
        try {
            if (patchFile != null && patchFile.exists()) {
                patchFile.delete();
            }
        } catch (Throwable e) {
            Flog.e(TAG, "deletePatchFile error", e);
        }
    }

    /**
     * tid is the one taken at the service start (0 without a recorded id). Entries in the
     * caller's map are merged last and override result or tid.
     */
    private void reportApplyPatchResult(final int result, final File patchFile, final Map<String, Object> map) {
        // The field is read now rather than inside the task. The report keeps the tid current at
        // call time even if a later service start changes the field.
        final int tid = this.tid;
        ThreadUtil.execute(() -> {
            Map<String, Object> dataObj = new HashMap<>();
            dataObj.put("result", result);
            dataObj.put("tid", tid);
            if (map != null) {
                dataObj.putAll(map);
            }
            TinkerReport.onApplyPatchResult(dataObj);
        });
    }
}
