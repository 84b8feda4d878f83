package com.velbeno.experiment;

import android.util.Log;

import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.Gson;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.JsonElement;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.JsonObject;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON of the A/B configs: the server's answer and the stored form.
 */
public final class ABConfigParser {

    private static final String TAG = "ABConfigParser";

    public static final Gson GSON = new Gson();

    private ABConfigParser() {
    }

    /**
     * One stored or received config.
     *
     * @throws JsonParseException when json is not a config object
     */
    public static ABConfig parse(String json) throws JsonParseException {
        JsonElement element = GSON.fromJson(json, JsonElement.class);
        return parse(element);
    }

    static ABConfig parse(JsonElement element) throws JsonParseException {
        if (element == null || !element.isJsonObject()) {
            throw new JsonParseException("not an A/B config: " + element);
        }
        ABConfig config = GSON.fromJson(element, ABConfig.class);
        if (config == null) {
            throw new JsonParseException("not an A/B config: " + element);
        }
        return config;
    }

    /**
     * The configs of an object {key: config}; entries that are not configs are left out.
     */
    public static Map<String, ABConfig> parseConfigs(JsonObject configs) {
        Map<String, ABConfig> result = new HashMap<>();
        if (configs == null) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : configs.entrySet()) {
            try {
                result.put(entry.getKey(), parse(entry.getValue()));
            } catch (JsonParseException e) {
                Log.w(TAG, "skip " + entry.getKey() + ": " + e.getMessage());
            }
        }
        return result;
    }

    public static String toJson(ABConfig config) {
        return GSON.toJson(config);
    }
}
