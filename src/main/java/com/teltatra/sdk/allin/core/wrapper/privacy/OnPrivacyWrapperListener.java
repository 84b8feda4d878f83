package com.teltatra.sdk.allin.core.wrapper.privacy;

/**
 * Told when the player has agreed to or refused the privacy terms.
 */
public interface OnPrivacyWrapperListener {
    void onNext(boolean isAgree);
}
