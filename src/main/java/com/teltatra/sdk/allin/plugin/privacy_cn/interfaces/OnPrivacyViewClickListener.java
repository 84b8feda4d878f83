package com.teltatra.sdk.allin.plugin.privacy_cn.interfaces;

/**
 * Clicks of the privacy dialog: agree, refuse, and the back key.
 */
public interface OnPrivacyViewClickListener {
    void positive();

    void negative();

    void cancel();
}
