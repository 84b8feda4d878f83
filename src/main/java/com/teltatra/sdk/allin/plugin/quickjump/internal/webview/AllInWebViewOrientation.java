package com.teltatra.sdk.allin.plugin.quickjump.internal.webview;

/**
 * Orientation the quick-jump web page is shown in, from the "orientation" extra: the values of
 * Configuration.ORIENTATION_PORTRAIT (1) and ORIENTATION_LANDSCAPE (2); anything else keeps the
 * current orientation.
 */
public enum AllInWebViewOrientation {
    Default,
    Portrait,
    Landscape;

    /**
     * Never null.
     */
    public static AllInWebViewOrientation valueInstance(int orientation) {
        switch (orientation) {
            case 1:
                return Portrait;
            case 2:
                return Landscape;
            default:
                return Default;
        }
    }
}
