package com.teltatra.sdk.allin.core.wrapper.privacy;

/**
 * Told the player's answer to a third channel's privacy terms.
 */
public interface IThirdChannelPrivacyListener {
    void onPrivacyCallback(boolean isAgree, Object... args);
}
