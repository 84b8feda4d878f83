// Stand-in for XhsShareGlobalConfig of the Xiaohongshu share SDK (com.xingin.xhssharesdk, a local
// AAR, not on Maven Central): logging, cache clearing and the FileProvider authority that local
// files are shared through.
package com.xingin.xhssharesdk.model.config;

public class XhsShareGlobalConfig {

    private boolean enableLog;
    private boolean clearCacheWhenShareComplete;
    private String fileProviderAuthority;

    public XhsShareGlobalConfig setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
        return this;
    }

    public XhsShareGlobalConfig setClearCacheWhenShareComplete(boolean clear) {
        this.clearCacheWhenShareComplete = clear;
        return this;
    }

    public XhsShareGlobalConfig setFileProviderAuthority(String authority) {
        this.fileProviderAuthority = authority;
        return this;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public boolean isClearCacheWhenShareComplete() {
        return clearCacheWhenShareComplete;
    }

    public String getFileProviderAuthority() {
        return fileProviderAuthority;
    }
}
