// Stand-in for the Leia network middleware (com.kwai.middleware.leia), not served: the text a
// request signature is computed over.
package com.kwai.middleware.leia.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the text to sign from a request.
 */
public final class SignatureUtil {

    private SignatureUtil() {
    }

    /**
     * "METHOD&path&k1=v1&k2=v2…": the method upper-cased, then params and extraParams (may be null)
     * merged and sorted by name; null values count as "". For example GET /rest/a {b=2, a=1} gives
     * "GET&/rest/a&a=1&b=2".
     */
    public static String createStringThatNeedToBeSigned(String method, String path,
            Map<String, String> params, Map<String, String> extraParams) {
        TreeMap<String, String> sorted = new TreeMap<>();
        if (params != null) {
            sorted.putAll(params);
        }
        if (extraParams != null) {
            sorted.putAll(extraParams);
        }
        StringBuilder builder = new StringBuilder();
        builder.append(method == null ? "" : method.toUpperCase(java.util.Locale.US))
                .append('&').append(path == null ? "" : path);
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            builder.append('&').append(entry.getKey()).append('=')
                    .append(entry.getValue() == null ? "" : entry.getValue());
        }
        return builder.toString();
    }
}
