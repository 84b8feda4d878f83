// Stand-in for VersionCheckResult of the Xiaohongshu share SDK (com.xingin.xhssharesdk, a local
// AAR, not on Maven Central): whether the installed Xiaohongshu app can take a note (0 = yes).
package com.xingin.xhssharesdk.model.other;

public class VersionCheckResult {

    public static final int RESULT_SUPPORT = 0;
    public static final int RESULT_NOT_INSTALLED = 1;
    public static final int RESULT_VERSION_TOO_LOW = 2;

    public int checkResultCode;

    public VersionCheckResult(int checkResultCode) {
        this.checkResultCode = checkResultCode;
    }
}
