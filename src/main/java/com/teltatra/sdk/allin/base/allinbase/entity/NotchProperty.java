package com.teltatra.sdk.allin.base.allinbase.entity;

/**
 * Notch (display cutout) and system bar sizes of the current device, in pixels. A notchHeight of
 * 0 means no notch.
 */
public class NotchProperty {
    public int notchHeight;
    public int statusBarHeight;
    public int navigationBarHeight;

    @Override
    public String toString() {
        return "NotchProperty{notchHeight=" + notchHeight
                + ", statusBarHeight=" + statusBarHeight
                + ", navigationBarHeight=" + navigationBarHeight + "}";
    }
}
