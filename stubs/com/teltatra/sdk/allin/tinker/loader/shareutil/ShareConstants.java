// Stand-in for Tinker's com.tencent.tinker.loader.shareutil.ShareConstants (Tencent Tinker 1.9.15.x),
// relocated to com.teltatra.sdk.allin.tinker; only the names and codes the Tinker stand-in uses.
package com.teltatra.sdk.allin.tinker.loader.shareutil;

/**
 * File names, flags and result codes shared by the loader and the patch side.
 */
public final class ShareConstants {
    public static final String PATCH_DIRECTORY_NAME = "tinker";
    public static final String PATCH_INFO_NAME = "patch.info";
    public static final String PATCH_INFO_LOCK_NAME = "info.lock";
    public static final String PATCH_BASE_NAME = "patch-";
    public static final String PATCH_SUFFIX = ".apk";
    // A Tinker patch carries its TINKER_ID in this entry of the patch apk.
    public static final String PACKAGE_META_FILE = "assets/package_meta.txt";
    public static final String TINKER_ID = "TINKER_ID";

    public static final int TINKER_DISABLE = 0x00;
    public static final int TINKER_ENABLE_ALL = 0x0F;

    public static final int TYPE_PATCH_FILE = 1;

    // start-up load
    public static final int ERROR_LOAD_OK = 0;
    public static final int ERROR_LOAD_DISABLE = -1;
    public static final int ERROR_LOAD_PATCH_DIRECTORY_NOT_EXIST = -2;
    public static final int ERROR_LOAD_PATCH_INFO_NOT_EXIST = -3;
    public static final int ERROR_LOAD_PATCH_INFO_CORRUPTED = -4;
    public static final int ERROR_LOAD_PATCH_INFO_BLANK = -5;
    public static final int ERROR_LOAD_PATCH_VERSION_FILE_NOT_EXIST = -7;
    public static final int ERROR_LOAD_PATCH_PACKAGE_CHECK_FAIL = -8;
    public static final int ERROR_LOAD_PATCH_VERSION_FILE_MD5_MISMATCH = -9;
    public static final int ERROR_LOAD_GET_INTENT_FAIL = -10;
    public static final int ERROR_LOAD_TINKER_IN_REFLECTION = -11;
    public static final int ERROR_LOAD_EXCEPTION_UNKNOWN = -20;

    // patch listener checks
    public static final int ERROR_PATCH_OK = 0;
    public static final int ERROR_PATCH_DISABLE = -1;
    public static final int ERROR_PATCH_NOTEXIST = -2;
    public static final int ERROR_PATCH_RUNNING = -3;
    public static final int ERROR_PATCH_ALREADY_APPLY = -6;
    public static final int ERROR_PATCH_RETRY_COUNT_LIMIT = -7;

    // package checks
    public static final int ERROR_PACKAGE_CHECK_OK = 0;
    public static final int ERROR_PACKAGE_CHECK_PACKAGE_META_NOT_FOUND = -2;
    public static final int ERROR_PACKAGE_CHECK_APK_TINKER_ID_NOT_FOUND = -5;
    public static final int ERROR_PACKAGE_CHECK_PATCH_TINKER_ID_NOT_FOUND = -6;
    public static final int ERROR_PACKAGE_CHECK_TINKER_ID_NOT_EQUAL = -7;

    private ShareConstants() {
    }
}
