/*
 * Loads the bundled bold or normal TTF from the app assets and keeps each loaded Typeface in a
 * static map keyed by font name, so later requests for the same weight reuse one instance. Callers
 * get null when loading fails.
 */
package com.teltatra.sdk.allin.base.allinbase.utils.res;

import android.content.Context;
import android.graphics.Typeface;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.util.HashMap;

public class FontUtil {
    private static final HashMap<String, Typeface> fontCache = new HashMap<>();
    private static final String TAG = "FontUtil";

    public static Typeface getBoldFont(Context context) {
        // 1 equals Typeface.BOLD, so this always resolves to the bold font file.
        return getTypeface(context, 1);
    }

    public static Typeface getTypeface(Context context, int style) {
        String fontName;
        // Only an exact BOLD value picks the bold file; ITALIC (2), BOLD_ITALIC (3) and NORMAL (0)
        // all fall back to the normal file.
        if (style == Typeface.BOLD) {
            fontName = "allin_teltatra_hansanscn_bold";
        } else {
            fontName = "allin_teltatra_hansanscn_normal";
        }
        Typeface typeface = fontCache.get(fontName);
        if (typeface != null) {
            return typeface;
        }
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
            fontCache.put(fontName, typeface);
            return typeface;
        } catch (Exception e) {
            Flog.d(TAG, "getTypeface Exception:" + e);
            return null;
        }
    }
}
