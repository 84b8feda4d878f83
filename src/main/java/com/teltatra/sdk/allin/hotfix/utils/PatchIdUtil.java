/*
 * Stores and reads integer patch ids in the "allin_hotfix_info" MMKV store, keyed by the patch's
 * MD5 string, with 0 when no id is stored.
 */
package com.teltatra.sdk.allin.hotfix.utils;

import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchFileUtil;

import java.io.File;

public class PatchIdUtil {

    public static int getPatchId(String patchMd5Value) {
        return MMKVUtils.getInt("allin_hotfix_info", patchMd5Value, 0);
    }

    /**
     * Hashes the file's contents to get the key; a null or missing file gives 0, the same as an
     * unknown MD5.
     */
    public static int getPatchId(File patchFile) {
        if (patchFile == null) {
            return 0;
        }
        if (!patchFile.exists()) {
            return 0;
        }
        return MMKVUtils.getInt("allin_hotfix_info", SharePatchFileUtil.getMD5(patchFile), 0);
    }

    /**
     * Writing the same MD5 again overwrites the earlier id.
     */
    public static void putPatchId(String patchMd5Value, int patchId) {
        MMKVUtils.putInt("allin_hotfix_info", patchMd5Value, patchId);
    }
}
