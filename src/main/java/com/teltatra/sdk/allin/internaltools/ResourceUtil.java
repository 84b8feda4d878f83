package com.teltatra.sdk.allin.internaltools;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;

/**
 * Resource ids by name for the tools component.
 */
public class ResourceUtil {

    /**
     * The id of the string resource of that name; 0 when there is none.
     */
    public static int getString(Context context, String name) {
        return ResUtil.getString(context, name);
    }
}
