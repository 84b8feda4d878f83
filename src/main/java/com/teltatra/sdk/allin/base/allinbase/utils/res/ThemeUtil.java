package com.teltatra.sdk.allin.base.allinbase.utils.res;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * The colour theme SDK web pages should use, following the system's dark mode setting.
 */
public class ThemeUtil {

    public static final String THEME_LIGHT = "light";
    public static final String THEME_DARK = "dark";

    public static String getAllinTheme() {
        int nightMode = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES ? THEME_DARK : THEME_LIGHT;
    }
}
