// Stand-in for Tinker's com.tencent.tinker.loader.TinkerLoader (Tencent Tinker 1.9.15.x), relocated
// to com.teltatra.sdk.allin.tinker and named by string in AllinSDKApplication. No dex, library or
// resource is loaded on this host: it finds and checks the patch recorded in the patch info and
// reports that in the result Intent.
package com.teltatra.sdk.allin.tinker.loader;

import android.content.Intent;
import android.os.SystemClock;

import com.teltatra.sdk.allin.tinker.loader.app.TinkerApplication;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareConstants;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareIntentUtil;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchFileUtil;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchInfo;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerInternals;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerLog;

import java.io.File;

/**
 * Start-up patch load, run by TinkerApplication before the delegate is created.
 */
public class TinkerLoader {
    private static final String TAG = "Tinker.TinkerLoader";

    public TinkerLoader() {
    }

    /**
     * The result Intent carries the return code (ERROR_LOAD_OK when a recorded patch checks out),
     * the old and new versions of the patch info and the cost.
     */
    public Intent tryLoad(TinkerApplication app) {
        Intent resultIntent = new Intent();
        long begin = SystemClock.elapsedRealtime();
        try {
            tryLoadPatchFiles(app, resultIntent);
        } catch (Throwable e) {
            ShareTinkerLog.e(TAG, "tryLoad failed", e);
            ShareIntentUtil.setIntentReturnCode(resultIntent, ShareConstants.ERROR_LOAD_EXCEPTION_UNKNOWN);
            resultIntent.putExtra(ShareIntentUtil.INTENT_PATCH_EXCEPTION, e);
        }
        resultIntent.putExtra(ShareIntentUtil.INTENT_PATCH_COST_TIME, SystemClock.elapsedRealtime() - begin);
        return resultIntent;
    }

    private void tryLoadPatchFiles(TinkerApplication app, Intent resultIntent) {
        if (!ShareTinkerInternals.isTinkerEnabled(app.getTinkerFlags())
                || !ShareTinkerInternals.isTinkerEnableWithSharedPreferences(app)) {
            ShareIntentUtil.setIntentReturnCode(resultIntent, ShareConstants.ERROR_LOAD_DISABLE);
            return;
        }
        File patchDirectory = SharePatchFileUtil.getPatchDirectory(app);
        if (patchDirectory == null || !patchDirectory.exists()) {
            ShareTinkerLog.i(TAG, "no patch directory, nothing to load");
            ShareIntentUtil.setIntentReturnCode(resultIntent, ShareConstants.ERROR_LOAD_PATCH_DIRECTORY_NOT_EXIST);
            return;
        }
        String patchDirectoryPath = patchDirectory.getAbsolutePath();
        File patchInfoFile = SharePatchFileUtil.getPatchInfoFile(patchDirectoryPath);
        if (!patchInfoFile.exists()) {
            ShareIntentUtil.setIntentReturnCode(resultIntent, ShareConstants.ERROR_LOAD_PATCH_INFO_NOT_EXIST);
            return;
        }
        File patchInfoLockFile = SharePatchFileUtil.getPatchInfoLockFile(patchDirectoryPath);
        SharePatchInfo patchInfo = SharePatchInfo.readAndCheckPropertyWithLock(patchInfoFile, patchInfoLockFile);
        if (patchInfo == null) {
            ShareIntentUtil.setIntentReturnCode(resultIntent, ShareConstants.ERROR_LOAD_PATCH_INFO_CORRUPTED);
            return;
        }
        resultIntent.putExtra(ShareIntentUtil.INTENT_PATCH_OLD_VERSION, patchInfo.oldVersion);
        resultIntent.putExtra(ShareIntentUtil.INTENT_PATCH_NEW_VERSION, patchInfo.newVersion);
        if (patchInfo.newVersion.isEmpty()) {
            ShareIntentUtil.setIntentReturnCode(resultIntent, ShareConstants.ERROR_LOAD_PATCH_INFO_BLANK);
            return;
        }

        String versionFileName = SharePatchFileUtil.getPatchVersionFile(patchInfo.newVersion);
        File versionFile = versionFileName == null ? null : new File(patchDirectoryPath + "/"
                + SharePatchFileUtil.getPatchVersionDirectory(patchInfo.newVersion) + "/" + versionFileName);
        if (!SharePatchFileUtil.isLegalFile(versionFile)) {
            ShareIntentUtil.setIntentReturnCode(resultIntent, ShareConstants.ERROR_LOAD_PATCH_VERSION_FILE_NOT_EXIST);
            return;
        }
        // the load verify flag asks for the MD5 on every start
        if (app.isTinkerLoadVerifyFlag()
                && !patchInfo.newVersion.equals(SharePatchFileUtil.getMD5(versionFile))) {
            ShareIntentUtil.setIntentReturnCode(resultIntent, ShareConstants.ERROR_LOAD_PATCH_VERSION_FILE_MD5_MISMATCH);
            return;
        }
        int packageCheck = ShareTinkerInternals.checkTinkerPackage(app, versionFile);
        if (packageCheck != ShareConstants.ERROR_PACKAGE_CHECK_OK) {
            resultIntent.putExtra(ShareIntentUtil.INTENT_PATCH_PACKAGE_PATCH_CHECK, packageCheck);
            ShareIntentUtil.setIntentReturnCode(resultIntent, ShareConstants.ERROR_LOAD_PATCH_PACKAGE_CHECK_FAIL);
            return;
        }

        // a new version is now the loaded one
        if (!patchInfo.oldVersion.equals(patchInfo.newVersion)) {
            SharePatchInfo loadedInfo = new SharePatchInfo(patchInfo.newVersion, patchInfo.newVersion);
            if (!SharePatchInfo.rewritePatchInfoFileWithLock(patchInfoFile, loadedInfo, patchInfoLockFile)) {
                ShareTinkerLog.w(TAG, "rewrite patch info after version change failed");
            }
        }
        ShareTinkerLog.i(TAG, "patch %s recorded and checked", patchInfo.newVersion);
        ShareIntentUtil.setIntentReturnCode(resultIntent, ShareConstants.ERROR_LOAD_OK);
    }
}
