package com.teltatra.sdk.allin.base.allinbase.utils;

import android.text.TextUtils;

/**
 * Tells the kinds of image address the share modules accept apart: a web address, a local file
 * ("file://" + path) or an Android resource id written as digits.
 */
public class UrlUtils {

    private static final String FILE_SCHEME = "file://";

    public static boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True for a resource id such as "2131230720" (digits only, fits an int).
     */
    public static boolean isResUrl(String url) {
        if (TextUtils.isEmpty(url) || !TextUtils.isDigitsOnly(url)) {
            return false;
        }
        try {
            Integer.parseInt(url);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True for "file://…"; callers strip the 7-character scheme to get the path.
     */
    public static boolean isLocalFileUrl(String url) {
        return !TextUtils.isEmpty(url) && url.toLowerCase().startsWith(FILE_SCHEME);
    }
}
