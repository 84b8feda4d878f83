package com.teltatra.sdk.allin.core.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;

/**
 * Finds the app's resources by name for modules that have no R class.
 */
public class ResourceManager {

    /**
     * The string of that name in the SDK's display language; "" when there is none.
     */
    public static String getString(Context context, String name) {
        return LanguageUtil.getString(context, name);
    }

    /**
     * The layout id; 0 when there is none.
     */
    public static int findLayoutByName(Context context, String name) {
        return ResUtil.getLayout(context, name);
    }

    /**
     * The activity's view with that id name; null when there is none.
     */
    public static View findViewByName(Activity activity, String name) {
        if (activity == null) {
            return null;
        }
        int id = ResUtil.getId(activity, name);
        return id == 0 ? null : activity.findViewById(id);
    }

    /**
     * The drawable id; 0 when there is none.
     */
    public static int findDrawableByName(Context context, String name) {
        return ResUtil.getDrawable(context, name);
    }
}
