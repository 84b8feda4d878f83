/*
 * Called to let a paused update continue, such as after a dialog confirmation.
 */
package com.teltatra.sdk.allin.comp.hotfix;

public interface UpdateNextListener {
    public void onNext();
}
