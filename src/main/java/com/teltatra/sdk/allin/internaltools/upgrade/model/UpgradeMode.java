package com.teltatra.sdk.allin.internaltools.upgrade.model;

/**
 * How the version server wants the app updated (its upgradeType): downloading the APK inside the
 * app, the channel's app store, the download page in the browser, or TapTap.
 */
public enum UpgradeMode {
    APK(1),
    MARKET(2),
    BROWSER(3),
    TAPTAP(4);

    private final int mode;

    UpgradeMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * The mode with that number; null for an unknown one.
     */
    public static UpgradeMode fromMode(int mode) {
        for (UpgradeMode value : values()) {
            if (value.mode == mode) {
                return value;
            }
        }
        return null;
    }
}
