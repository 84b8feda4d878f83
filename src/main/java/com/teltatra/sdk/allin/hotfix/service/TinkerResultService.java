/*
 * Handles the outcome of a Tinker patch attempt. After logging, it stops the separate patch
 * service process, then deletes the raw patch file on success or wipes the applied patch state on
 * failure.
 */
package com.teltatra.sdk.allin.hotfix.service;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.tinker.lib.service.DefaultTinkerResultService;
import com.teltatra.sdk.allin.tinker.lib.service.PatchResult;
import com.teltatra.sdk.allin.tinker.lib.tinker.Tinker;
import com.teltatra.sdk.allin.tinker.lib.util.TinkerServiceInternals;

import java.io.File;

public class TinkerResultService extends DefaultTinkerResultService {
    private static final String TAG = "Tinker.TinkerResultService";

    @Override
    public void onPatchResult(final PatchResult result) {
        // A null result returns before the patch process is killed, so nothing is cleaned up in
        // that case.
        if (result == null) {
            Flog.e(TAG, "TinkerResultService received null result!!!!");
            return;
        }
        Flog.i(TAG, "TinkerResultService receive result: " + result.toString());
        //first, we want to kill the recover process
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());

        //on success, delete the raw patch file
        if (result.isSuccess) {
            Flog.i(TAG, "patch success, please restart process");
            // The raw file is removed only after success, so a failed attempt keeps the downloaded
            // patch on disk.
            deleteRawPatchFile(new File(result.rawPatchFilePath));
        }

        if (!result.isSuccess) {// 补丁加载失败，清除补丁信息
            Tinker.with(getApplicationContext()).cleanPatch();
        }
    }
}
