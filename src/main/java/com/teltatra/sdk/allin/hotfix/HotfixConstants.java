/*
 * Names the storage file for hotfix info and the three patch file type labels: download, backup
 * and active.
 */
package com.teltatra.sdk.allin.hotfix;

public class HotfixConstants {
    public static final String HOTFIX_INFO_MMKV_FILE_NAME = "allin_hotfix_info";

    public static final String DOWNLOAD_PATCH_FILE_TYPE = "download";
    public static final String BACKUP_PATCH_FILE_TYPE = "backup";
    public static final String ACTIVE_PATCH_FILE_TYPE = "active";
}
