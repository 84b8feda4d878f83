package com.teltatra.sdk.allin.base.allinbase.notch.strategy;

import android.graphics.drawable.Drawable;

/**
 * A filler view as tall as the notch is put above the content, painted with a colour and/or a
 * drawable.
 */
public class NotchViewStrategy extends NotchStrategy {
    private final int mNotchViewColor;
    private final Drawable mNotchViewBackground;

    /**
     * A colour of -1 paints no colour; a null drawable sets no background.
     */
    public NotchViewStrategy(int notchViewColor, Drawable notchViewBackground) {
        mNotchViewColor = notchViewColor;
        mNotchViewBackground = notchViewBackground;
    }

    public int getNotchViewColor() {
        return mNotchViewColor;
    }

    public Drawable getNotchViewBackground() {
        return mNotchViewBackground;
    }
}
