package com.teltatra.sdk.allin.core.utils;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * org.json helpers that never throw.
 */
public class KwaiJSON {

    private static final String TAG = "KwaiJSON";

    /**
     * The JSON object in the text; null for null, empty or invalid text.
     */
    public static JSONObject parseObject(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Flog.e(TAG, "parseObject: " + e.getMessage());
            return null;
        }
    }

    /**
     * Puts the value, turning maps and collections into JSON objects and arrays. A failure (null
     * object or key, NaN) is logged and ignored.
     */
    public static void put(JSONObject jsonObject, String key, Object value) {
        if (jsonObject == null || key == null) {
            return;
        }
        try {
            jsonObject.put(key, value == null ? JSONObject.NULL : JSONObject.wrap(value));
        } catch (JSONException e) {
            Flog.e(TAG, "put " + key + ": " + e.getMessage());
        }
    }
}
