package com.teltatra.sdk.allin.base.allinbase.views.webview.container;

/**
 * Where AllinWebViewManager.openWebView shows a styled web view.
 */
public enum ContainerType {
    /**
     * A ContainerActivity of its own.
     */
    ACTIVITY(0),
    /**
     * A full-screen frame view over the current activity.
     */
    DIALOG_FULL_SCREEN(1),
    /**
     * A frame view over the current activity, sized by the config; touches outside it reach the
     * activity.
     */
    VIEW(2);

    private final int mType;

    ContainerType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * 0 gives ACTIVITY, 1 DIALOG_FULL_SCREEN, 2 VIEW, as the game's windowStyle/style values do.
     * Any other value gives ACTIVITY.
     */
    public static ContainerType fromType(int type) {
        for (ContainerType containerType : values()) {
            if (containerType.mType == type) {
                return containerType;
            }
        }
        return ACTIVITY;
    }
}
