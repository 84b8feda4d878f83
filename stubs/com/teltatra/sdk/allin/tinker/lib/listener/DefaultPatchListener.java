// Stand-in for Tinker's com.tencent.tinker.lib.listener.DefaultPatchListener (Tencent Tinker
// 1.9.15.x), relocated to com.teltatra.sdk.allin.tinker.
package com.teltatra.sdk.allin.tinker.lib.listener;

import android.content.Context;

import com.teltatra.sdk.allin.tinker.lib.tinker.Tinker;
import com.teltatra.sdk.allin.tinker.lib.util.UpgradePatchRetry;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareConstants;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchFileUtil;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerInternals;

import java.io.File;

/**
 * Checks a received patch file and starts its patch run; a refused patch goes to the load
 * reporter's onLoadPatchListenerReceiveFail with the check's code.
 */
public class DefaultPatchListener {
    protected final Context context;

    public DefaultPatchListener(Context context) {
        this.context = context;
    }

    /**
     * @return ERROR_PATCH_OK when the patch run started, else the check's error code
     */
    public int onPatchReceived(String path) {
        File patchFile = new File(path);
        String patchMd5 = SharePatchFileUtil.getMD5(patchFile);
        int returnCode = patchCheck(path, patchMd5);
        // another run may have started since the check
        if (returnCode == ShareConstants.ERROR_PATCH_OK && !Tinker.with(context).runPatch(path)) {
            returnCode = ShareConstants.ERROR_PATCH_RUNNING;
        }
        if (returnCode != ShareConstants.ERROR_PATCH_OK) {
            Tinker.with(context).getLoadReporter().onLoadPatchListenerReceiveFail(patchFile, returnCode);
        }
        return returnCode;
    }

    protected int patchCheck(String path, String patchMd5) {
        Tinker tinker = Tinker.with(context);
        if (!tinker.isTinkerEnabled() || !ShareTinkerInternals.isTinkerEnableWithSharedPreferences(context)) {
            return ShareConstants.ERROR_PATCH_DISABLE;
        }
        if (!SharePatchFileUtil.isLegalFile(new File(path)) || patchMd5 == null) {
            return ShareConstants.ERROR_PATCH_NOTEXIST;
        }
        if (tinker.isPatchRunning()) {
            return ShareConstants.ERROR_PATCH_RUNNING;
        }
        // this version was loaded at start-up
        if (tinker.isTinkerLoaded() && patchMd5.equals(tinker.getCurrentVersion())) {
            return ShareConstants.ERROR_PATCH_ALREADY_APPLY;
        }
        if (!UpgradePatchRetry.getInstance(context).onPatchListenerCheck(patchMd5)) {
            return ShareConstants.ERROR_PATCH_RETRY_COUNT_LIMIT;
        }
        return ShareConstants.ERROR_PATCH_OK;
    }
}
