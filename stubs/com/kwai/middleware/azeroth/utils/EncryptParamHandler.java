// Stand-in for the Azeroth middleware (com.kwai.middleware.azeroth), not served. The middleware
// encrypts sensitive params with a key of the maker's security SDK, which is not here: this
// stand-in only encodes the value (URL-safe Base64), it does not make it secret.
package com.kwai.middleware.azeroth.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Turns a sensitive value into the form sent in a request.
 */
public final class EncryptParamHandler {

    private EncryptParamHandler() {
    }

    /**
     * "" stays "".
     */
    public static String encryptWithFix(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
