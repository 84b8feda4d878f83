package com.teltatra.sdk.allin.base.allinbase.utils;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Conversions between data shapes.
 */
public class FormatUtil {

    /**
     * Copies a map into a Bundle, keeping strings, numbers and booleans as they are. A nested map
     * or collection becomes its JSON text; any other value its toString(); null stays null.
     */
    public static Bundle transferMap2Bundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        if (map == null) {
            return bundle;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null) {
                continue;
            }
            if (value == null) {
                bundle.putString(key, null);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Short) {
                bundle.putShort(key, (Short) value);
            } else if (value instanceof Byte) {
                bundle.putByte(key, (Byte) value);
            } else if (value instanceof Map) {
                bundle.putString(key, new JSONObject((Map<?, ?>) value).toString());
            } else if (value instanceof Collection) {
                bundle.putString(key, new JSONArray((Collection<?>) value).toString());
            } else {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }
}
