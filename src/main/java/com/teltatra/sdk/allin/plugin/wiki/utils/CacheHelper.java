/*
 * Remembers an MD5 per file name in one key-value store, through a singleton created on first use.
 */
package com.teltatra.sdk.allin.plugin.wiki.utils;

import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;

public class CacheHelper {

    /**
     * Name of the MMKV store; method arguments named fileName are keys inside it.
     */
    private  final String fileName;

    private CacheHelper() {
        fileName = "allin_sdk_wiki_res_file";
    }

    public static CacheHelper getInstance() {
        return Holder.INS;
    }

    public void cacheFileMd5(String fileName, String md5) {
        MMKVUtils.saveString(this.fileName, fileName, md5);
    }

    public String getFileMd5(String fileName) {
        // Falls back to an empty string when no MD5 was stored under that key.
        return MMKVUtils.getString(this.fileName, fileName, "");
    }
    public void clear(){
        MMKVUtils.clearAll(this.fileName);
    }

    private static class Holder {
        private static final CacheHelper INS = new CacheHelper();
    }
}
