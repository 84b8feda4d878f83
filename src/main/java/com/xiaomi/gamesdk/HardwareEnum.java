/*
 * Hardware targets for boost and resource requests, each carrying the integer code sent in the
 * JSON parameters.
 */
package com.xiaomi.gamesdk;

public enum HardwareEnum {
    CPU(1),
    GPU(2),
    MEM(3),
    IO(4),
    MOBILE(5),
    WIFI(6);

    public int value;

    HardwareEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
