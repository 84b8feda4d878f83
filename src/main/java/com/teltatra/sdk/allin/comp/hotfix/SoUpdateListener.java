/*
 * Callbacks for an update check; onUpdateDetect and error hand over an UpdateNextListener to call
 * when the flow should proceed.
 */
package com.teltatra.sdk.allin.comp.hotfix;

public interface SoUpdateListener {
    public void onUpdateDetect(String size, UpdateNextListener listener);
    public void onProgress(long finishCount, long totalCount, long speed);
    public void onComplete();
    public void error(int errorCode, String reason, UpdateNextListener listener);
}
