package com.teltatra.sdk.allin.comp.hotfix.bean;

/**
 * The app version codes an update applies to, both ends included.
 */
public class VersionCodeInfo {
    private int min;
    private int max;

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
