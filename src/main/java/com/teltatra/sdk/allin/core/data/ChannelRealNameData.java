/*
 * Two flags fixed at construction with no setters, so a change of real-name state needs a new
 * object.
 */
package com.teltatra.sdk.allin.core.data;

/**
 * The channel account's real-name (anti-addiction) state.
 */
public class ChannelRealNameData {
    private final boolean certificated;
    private final boolean adult;

    public ChannelRealNameData(boolean certificated, boolean adult) {
        this.certificated = certificated;
        this.adult = adult;
    }

    public boolean isCertificated() {
        return certificated;
    }

    public boolean isAdult() {
        return adult;
    }
}
