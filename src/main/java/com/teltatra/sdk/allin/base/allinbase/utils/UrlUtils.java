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

    /**
     * The host of an address: "https://a.b.c:443/path" gives "a.b.c". Without a scheme, "a.b.c:443/path"
     * also gives "a.b.c", unless keepBare, which gives the address as written (trimmed). An IPv6
     * address (more than one ':') keeps its colons.
     */
    public static String getHost(String address, boolean keepBare) {
        if (address == null) {
            return null;
        }
        String name = address.trim();
        int scheme = name.indexOf("://");
        if (scheme >= 0) {
            name = name.substring(scheme + 3);
        } else if (keepBare) {
            return name;
        }
        int slash = name.indexOf('/');
        if (slash >= 0) {
            name = name.substring(0, slash);
        }
        int colon = name.lastIndexOf(':');
        if (colon > 0 && name.indexOf(':') == colon) {
            name = name.substring(0, colon);
        }
        return name;
    }
}
