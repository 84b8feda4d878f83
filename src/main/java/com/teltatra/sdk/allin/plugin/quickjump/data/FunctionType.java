package com.teltatra.sdk.allin.plugin.quickjump.data;

/**
 * How a quick-jump entry is shown, from the jump config's function_type.
 */
public enum FunctionType {
    /**
     * A sequence of image pop-ups, one at a time.
     */
    PHOTOS_JUMP(1),
    /**
     * A prompt that sends the player to the app market.
     */
    APP_MARKET_JUMP(2),
    /**
     * A full-screen carousel of images.
     */
    CAROUSEL_JUMP(3);

    private final int type;

    FunctionType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * The function type of a config value; null when the value is unknown.
     */
    public static FunctionType valueOf(int type) {
        for (FunctionType functionType : values()) {
            if (functionType.type == type) {
                return functionType;
            }
        }
        return null;
    }
}
