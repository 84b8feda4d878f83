package com.teltatra.sdk.allin.core.utils;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ApkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * Reads the SDK's configuration files from the app's assets.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * Asset folder of the SDK's files, and the name form of a plugin's config file in it.
     */
    private static final String PLUGIN_DIR = "allinsdk";
    private static final String PLUGIN_PREFIX = "allin_plugin_";
    private static final String PLUGIN_SUFFIX = ".json";

    /**
     * The properties in an asset file; empty when the file is missing or unreadable.
     */
    public static Properties getProperties(Context context, String assetPath) {
        Properties properties = new Properties();
        if (context == null || assetPath == null) {
            return properties;
        }
        try (InputStream in = context.getAssets().open(assetPath)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Flog.w(TAG, "no properties at " + assetPath);
        }
        return properties;
    }

    /**
     * Every plugin config file (assets/allinsdk/allin_plugin_*.json), by file name in name order:
     * {"allin_plugin_x.json": {module config}, …}. Empty when there are none; an invalid file is
     * skipped.
     */
    public static JSONObject getPluginConfig(Context context) {
        JSONObject config = new JSONObject();
        if (context == null) {
            return config;
        }
        try {
            String[] names = context.getAssets().list(PLUGIN_DIR);
            if (names == null) {
                return config;
            }
            Arrays.sort(names);
            for (String name : names) {
                if (!name.startsWith(PLUGIN_PREFIX) || !name.endsWith(PLUGIN_SUFFIX)) {
                    continue;
                }
                JSONObject module = parsePlugin(context, PLUGIN_DIR + "/" + name);
                if (module != null) {
                    config.put(name, module);
                }
            }
        } catch (IOException | JSONException e) {
            Flog.e(TAG, "getPluginConfig", e);
        }
        return config;
    }

    /**
     * The JSON object in an asset file; null when it is missing or not valid JSON.
     */
    public static JSONObject parsePlugin(Context context, String assetPath) {
        if (context == null || assetPath == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Flog.w(TAG, "parsePlugin " + assetPath + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * True in the app's main process; false for a null application.
     */
    public static boolean isMainProcess(Application application) {
        return ApkUtil.isMainProcess(application);
    }
}
