package com.teltatra.sdk.allin.base.allinbase.utils;

import android.content.res.Resources;

/**
 * Unit conversions with the screen density of the device.
 */
public class DimensionUtil {

    public static int dp2px(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
