// Stand-in for Tinker's com.tencent.tinker.lib.patch.UpgradePatch (Tencent Tinker 1.9.15.x),
// relocated to com.teltatra.sdk.allin.tinker. No dex, library or resource diff can be applied on
// this host: a patch applies by being checked, copied into the patch directory and recorded as the
// new version in the patch info, which the loader reads at the next start.
package com.teltatra.sdk.allin.tinker.lib.patch;

import android.content.Context;

import com.teltatra.sdk.allin.tinker.lib.reporter.DefaultPatchReporter;
import com.teltatra.sdk.allin.tinker.lib.service.PatchResult;
import com.teltatra.sdk.allin.tinker.lib.tinker.Tinker;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareConstants;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchFileUtil;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchInfo;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerInternals;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerLog;

import java.io.File;
import java.io.IOException;

/**
 * The patch processor: package check, version (MD5) check, copy, patch info.
 */
public class UpgradePatch {
    private static final String TAG = "Tinker.UpgradePatch";

    public UpgradePatch() {
    }

    /**
     * @return true when the patch is recorded as the version to load; each failure is reported
     * through the patch reporter first
     */
    public boolean tryPatch(Context context, String tempPatchPath, PatchResult patchResult) {
        Tinker manager = Tinker.with(context);
        DefaultPatchReporter reporter = manager.getPatchReporter();
        File patchFile = new File(tempPatchPath);

        if (!manager.isTinkerEnabled() || !ShareTinkerInternals.isTinkerEnableWithSharedPreferences(context)) {
            ShareTinkerLog.e(TAG, "UpgradePatch tryPatch: tinker is disabled, just return");
            return false;
        }
        if (!SharePatchFileUtil.isLegalFile(patchFile)) {
            ShareTinkerLog.e(TAG, "UpgradePatch tryPatch: patch file is not found, just return");
            return false;
        }
        int checkCode = ShareTinkerInternals.checkTinkerPackage(context, patchFile);
        if (checkCode != ShareConstants.ERROR_PACKAGE_CHECK_OK) {
            ShareTinkerLog.e(TAG, "UpgradePatch tryPatch: package check failed, code: %d", checkCode);
            reporter.onPatchPackageCheckFail(patchFile, checkCode);
            return false;
        }

        File patchDirectory = manager.getPatchDirectory();
        if (patchDirectory == null) {
            ShareTinkerLog.e(TAG, "UpgradePatch tryPatch: no patch directory, just return");
            return false;
        }
        String patchDirectoryPath = patchDirectory.getAbsolutePath();
        File patchInfoFile = SharePatchFileUtil.getPatchInfoFile(patchDirectoryPath);
        File patchInfoLockFile = SharePatchFileUtil.getPatchInfoLockFile(patchDirectoryPath);
        SharePatchInfo oldInfo = SharePatchInfo.readAndCheckPropertyWithLock(patchInfoFile, patchInfoLockFile);

        String patchMd5 = SharePatchFileUtil.getMD5(patchFile);
        if (!SharePatchFileUtil.checkIfMd5Valid(patchMd5)) {
            reporter.onPatchVersionCheckFail(patchFile, oldInfo, patchMd5);
            return false;
        }
        patchResult.patchVersion = patchMd5;

        SharePatchInfo newInfo;
        if (oldInfo != null) {
            newInfo = new SharePatchInfo(oldInfo.oldVersion, patchMd5);
        } else if (patchInfoFile.exists()) {
            // the file is there but can't be read
            reporter.onPatchInfoCorrupted(patchFile, null, null);
            return false;
        } else {
            newInfo = new SharePatchInfo("", patchMd5);
        }

        File destPatchFile = new File(patchDirectoryPath + "/" + SharePatchFileUtil.getPatchVersionDirectory(patchMd5)
                + "/" + SharePatchFileUtil.getPatchVersionFile(patchMd5));
        try {
            if (!patchMd5.equals(SharePatchFileUtil.getMD5(destPatchFile))) {
                SharePatchFileUtil.copyFileUsingStream(patchFile, destPatchFile);
            }
        } catch (IOException e) {
            ShareTinkerLog.e(TAG, "UpgradePatch tryPatch: copy patch to %s failed", destPatchFile.getPath(), e);
            reporter.onPatchTypeExtractFail(patchFile, destPatchFile, patchFile.getName(), ShareConstants.TYPE_PATCH_FILE);
            return false;
        }
        if (!patchMd5.equals(SharePatchFileUtil.getMD5(destPatchFile))) {
            reporter.onPatchTypeExtractFail(patchFile, destPatchFile, patchFile.getName(), ShareConstants.TYPE_PATCH_FILE);
            return false;
        }

        if (!SharePatchInfo.rewritePatchInfoFileWithLock(patchInfoFile, newInfo, patchInfoLockFile)) {
            reporter.onPatchInfoCorrupted(patchFile, newInfo.oldVersion, newInfo.newVersion);
            return false;
        }
        ShareTinkerLog.i(TAG, "UpgradePatch tryPatch: patch %s recorded, it loads at the next start", patchMd5);
        return true;
    }
}
