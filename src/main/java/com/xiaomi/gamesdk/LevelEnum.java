/*
 * Boost strength levels, each carrying the integer code sent as the level value.
 */
package com.xiaomi.gamesdk;

public enum LevelEnum {
    LEVEL_NORMAL(0),
    LEVEL_MID(1),
    LEVEL_HIGH(2);

    public int value;

    LevelEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
