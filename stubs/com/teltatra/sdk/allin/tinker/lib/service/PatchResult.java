// Stand-in for Tinker's com.tencent.tinker.lib.service.PatchResult (Tencent Tinker 1.9.15.x),
// relocated to com.teltatra.sdk.allin.tinker; only the fields the SDK and the Tinker stand-in use.
package com.teltatra.sdk.allin.tinker.lib.service;

import java.io.Serializable;

/**
 * The outcome of one patch run, handed to the result service in its Intent.
 */
public class PatchResult implements Serializable {
    public boolean isSuccess;
    public String rawPatchFilePath;
    public long costTime;
    // the patch MD5, once read
    public String patchVersion;
    public Throwable e;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nPatchResult: \n");
        sb.append("isSuccess:").append(isSuccess).append("\n");
        sb.append("rawPatchFilePath:").append(rawPatchFilePath).append("\n");
        sb.append("costTime:").append(costTime).append("\n");
        if (patchVersion != null) {
            sb.append("patchVersion:").append(patchVersion).append("\n");
        }
        if (e != null) {
            sb.append("Throwable:").append(e.getMessage()).append("\n");
        }
        return sb.toString();
    }
}
