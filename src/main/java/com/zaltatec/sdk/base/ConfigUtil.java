package com.zaltatec.sdk.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK's switches, read from the host's manifest meta-data (android:value="true"/"false").
 */
public final class ConfigUtil {

    private ConfigUtil() {
    }

    /**
     * The meta-data value of key, or defValue when it is missing or not a boolean.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return defValue;
            }
            Object value = metaData.get(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof String) {
                String text = ((String) value).trim();
                if ("true".equalsIgnoreCase(text)) {
                    return true;
                }
                if ("false".equalsIgnoreCase(text)) {
                    return false;
                }
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // fall through to the default
        }
        return defValue;
    }
}
