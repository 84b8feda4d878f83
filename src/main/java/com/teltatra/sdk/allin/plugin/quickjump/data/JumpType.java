package com.teltatra.sdk.allin.plugin.quickjump.data;

/**
 * Where a tap on a quick-jump image leads, from jump_detail.jump_type.
 */
public enum JumpType {
    /**
     * Nothing happens; the image is only shown.
     */
    NO_JUMP(0),
    /**
     * The game navigates inside itself (onInnerJumpCallback).
     */
    IN_APP_JUMP(1),
    /**
     * The link is opened by another app (browser, market, deep link).
     */
    OUT_APP_JUMP(2),
    /**
     * The link is opened in the SDK's web page (QuickJumpWebViewActivity).
     */
    H5_JUMP(3);

    private final int jumpType;

    JumpType(int jumpType) {
        this.jumpType = jumpType;
    }

    public int getJumpType() {
        return jumpType;
    }

    /**
     * The jump type of a config value; null when the value is unknown.
     */
    public static JumpType valueOf(int jumpType) {
        for (JumpType type : values()) {
            if (type.jumpType == jumpType) {
                return type;
            }
        }
        return null;
    }
}
