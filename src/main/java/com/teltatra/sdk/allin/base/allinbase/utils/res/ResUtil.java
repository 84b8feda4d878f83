package com.teltatra.sdk.allin.base.allinbase.utils.res;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

/**
 * Finds the app's resources by name, so SDK code needs no R class. Each getter answers 0 when
 * there is no resource of that name and type.
 */
public class ResUtil {

    private static final String TAG = "ResUtil";

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getDimen(Context context, String name) {
        return getIdentifier(context, name, "dimen");
    }

    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getString(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    private static int getIdentifier(Context context, String name, String type) {
        if (context == null || name == null) {
            return 0;
        }
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            Flog.w(TAG, "no " + type + " named " + name);
        }
        return id;
    }
}
