/*
 * Callback for a patch download, given either the downloaded patch file or the cause of the
 * failure.
 */
package com.teltatra.sdk.allin.hotfix.listener;

import java.io.File;

public interface DownloadPatchListener {
    void onSuccess(File patchFile);

    void onFailure(Throwable e);
}
