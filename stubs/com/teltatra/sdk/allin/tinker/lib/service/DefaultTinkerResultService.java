// Stand-in for Tinker's com.tencent.tinker.lib.service.DefaultTinkerResultService (and its base
// AbstractResultService; Tencent Tinker 1.9.15.x), relocated to com.teltatra.sdk.allin.tinker. A
// plain IntentService the manifest declares; the Tinker stand-in starts it with startService.
package com.teltatra.sdk.allin.tinker.lib.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.teltatra.sdk.allin.tinker.lib.util.TinkerServiceInternals;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareConstants;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchFileUtil;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerLog;

import java.io.File;

/**
 * Receives the PatchResult of a patch run. By default it stops the patch process and deletes the
 * raw patch file after a success; apps extend it and override onPatchResult.
 */
public class DefaultTinkerResultService extends IntentService {
    private static final String TAG = "Tinker.DefaultTinkerResultService";
    public static final String RESULT_EXTRA = "result_extra";

    public DefaultTinkerResultService() {
        super(DefaultTinkerResultService.class.getSimpleName());
    }

    /**
     * Starts the result service class with the result in the Intent's RESULT_EXTRA.
     */
    public static void runResultService(Context context, PatchResult result,
                                        Class<? extends DefaultTinkerResultService> resultServiceClass) {
        if (resultServiceClass == null) {
            ShareTinkerLog.w(TAG, "no result service class, result dropped: %s", result);
            return;
        }
        try {
            Intent intent = new Intent(context, resultServiceClass);
            intent.putExtra(RESULT_EXTRA, result);
            context.startService(intent);
        } catch (Throwable e) {
            ShareTinkerLog.e(TAG, "run result service %s failed", resultServiceClass.getName(), e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            ShareTinkerLog.e(TAG, "received null intent");
            return;
        }
        onPatchResult((PatchResult) intent.getSerializableExtra(RESULT_EXTRA));
    }

    public void onPatchResult(PatchResult result) {
        if (result == null) {
            ShareTinkerLog.e(TAG, "received null result");
            return;
        }
        ShareTinkerLog.i(TAG, "receive result: %s", result);
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());
        if (result.isSuccess) {
            deleteRawPatchFile(new File(result.rawPatchFilePath));
        }
    }

    /**
     * Deletes the received patch file, unless it is a version file inside the patch directory.
     */
    public void deleteRawPatchFile(File rawFile) {
        if (!SharePatchFileUtil.isLegalFile(rawFile)) {
            return;
        }
        ShareTinkerLog.w(TAG, "deleteRawPatchFile rawFile path: %s", rawFile.getPath());
        String fileName = rawFile.getName();
        File parentFile = rawFile.getParentFile();
        File grandFile = parentFile == null ? null : parentFile.getParentFile();
        if (fileName.startsWith(ShareConstants.PATCH_BASE_NAME)
                && fileName.endsWith(ShareConstants.PATCH_SUFFIX)
                && parentFile.getName().startsWith(ShareConstants.PATCH_BASE_NAME)
                && grandFile != null
                && grandFile.getName().equals(ShareConstants.PATCH_DIRECTORY_NAME)) {
            ShareTinkerLog.w(TAG, "deleteRawPatchFile is in the patch directory, just return");
            return;
        }
        SharePatchFileUtil.safeDeleteFile(rawFile);
    }
}
