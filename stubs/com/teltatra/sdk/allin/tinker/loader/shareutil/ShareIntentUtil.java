// Stand-in for Tinker's com.tencent.tinker.loader.shareutil.ShareIntentUtil (Tencent Tinker 1.9.15.x),
// relocated to com.teltatra.sdk.allin.tinker; only the keys the Tinker stand-in uses.
package com.teltatra.sdk.allin.tinker.loader.shareutil;

import android.content.Intent;

/**
 * Keys of the loader's result Intent.
 */
public final class ShareIntentUtil {
    public static final String INTENT_RETURN_CODE = "intent_return_code";
    public static final String INTENT_PATCH_OLD_VERSION = "intent_patch_old_version";
    public static final String INTENT_PATCH_NEW_VERSION = "intent_patch_new_version";
    public static final String INTENT_PATCH_COST_TIME = "intent_patch_cost_time";
    public static final String INTENT_PATCH_PACKAGE_PATCH_CHECK = "intent_patch_package_patch_check";
    public static final String INTENT_PATCH_EXCEPTION = "intent_patch_exception";

    private ShareIntentUtil() {
    }

    public static void setIntentReturnCode(Intent intent, int code) {
        intent.putExtra(INTENT_RETURN_CODE, code);
    }

    public static int getIntentReturnCode(Intent intent) {
        if (intent == null) {
            return ShareConstants.ERROR_LOAD_GET_INTENT_FAIL;
        }
        return intent.getIntExtra(INTENT_RETURN_CODE, ShareConstants.ERROR_LOAD_GET_INTENT_FAIL);
    }
}
