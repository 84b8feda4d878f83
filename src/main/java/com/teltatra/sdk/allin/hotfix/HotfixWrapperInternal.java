/*
 * Loads hotfix plugins from the module config and fans the lifecycle out to them.
 * attachBaseContext parses the config's "sdk_list" and creates a HotfixTemplate for each valid
 * "plugin_class_name". Each plugin is attached with its own item JSON and added to a list.
 * appOnCreate, init and callFunction then walk that list in config order, so attachBaseContext
 * must run first or the later calls find an empty list.
 */
package com.teltatra.sdk.allin.hotfix;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.utils.ClassUtils;
import com.teltatra.sdk.allin.core.utils.KwaiJSON;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HotfixWrapperInternal {
    public static final String TAG = "Hotfix-Wrapper";
    private static final String MODULE_NAME = "hotfix";

    /**
     * Filled only by attachBaseContext and never cleared, so a second attach appends plugins
     * again.
     */
    private final List<WrapperLifecycleTemplate> hotfixImplList = new ArrayList<>();
    /**
     * Bad or missing config, or an absent or empty "sdk_list", only logs an error and leaves the
     * list empty.
     */
    void attachBaseContext(Application application, Context base, String config) {
        JSONObject moduleConfig = KwaiJSON.parseObject(config);
        if (moduleConfig == null) {
            Flog.e(TAG, "hotfix module init failed, please check config file");
            return;
        }
        // Expected shape: {"sdk_list":[{"plugin_class_name":"a.B"}]} gives one item. That item's
        // full JSON string becomes the plugin's config.
        JSONArray sdkArray = moduleConfig.optJSONArray("sdk_list");
        if (sdkArray == null || sdkArray.length() == 0) {
            Flog.e(TAG, "hotfix module init failed, please check config file");
            return;
        }
        for (int i = 0; i < sdkArray.length(); i++) {
            JSONObject sdkItem = sdkArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped without a log.
            if (sdkItem == null) {
                continue;
            }
            // org.json returns "" when the key is missing, and the class check then decides
            // whether anything is created.
            String pluginClassName = sdkItem.optString("plugin_class_name");
            HotfixTemplate hotfixTemplate = null;
            if (ClassUtils.checkClass(pluginClassName, HotfixTemplate.class)) {
                hotfixTemplate = ClassUtils.getInstance(pluginClassName, HotfixTemplate.class);
            }
            // Only classes that pass the HotfixTemplate check and are created become plugins;
            // failures are skipped silently.
            if (hotfixTemplate != null) {
                hotfixTemplate.attachBaseContext(base, sdkItem.toString());
                hotfixImplList.add(hotfixTemplate);
            }
        }
    }

    void appOnCreate(Context context) {
        Flog.d(TAG, "appOnCreate start");
        if (hotfixImplList.isEmpty()) {
            Flog.e(TAG, "appOnCreate crashImplList is null!");
            return;
        }
        // The list is typed as the base lifecycle template, so each entry is checked before the
        // hotfix-specific call.
        for (WrapperLifecycleTemplate hotfixImpl : hotfixImplList) {
            if (hotfixImpl instanceof HotfixTemplate) {
                HotfixTemplate hotfixTemplate = (HotfixTemplate) hotfixImpl;
                hotfixTemplate.appOnCreate(context);
            }
        }
    }

    void init(Map<String, String> params, OnWrapperListener listener) {
        Flog.d(TAG, "init start");
        if (hotfixImplList.isEmpty()) {
            Flog.e(TAG, "init crashImplList is null!");
            return;
        }
        // Plugins are initialized in the same order as they appear in "sdk_list".
        for (WrapperLifecycleTemplate hotfixImpl : hotfixImplList) {
            if (hotfixImpl instanceof HotfixTemplate) {
                HotfixTemplate hotfixTemplate = (HotfixTemplate) hotfixImpl;
                hotfixTemplate.init();
            }
        }
    }

    /**
     * Returns the live list, not a copy, so changes by callers affect later lifecycle calls.
     */
    public List<WrapperLifecycleTemplate> getImplList() {
        return hotfixImplList;
    }

    /**
     * The function is invoked by reflection on every plugin under module name "hotfix". Their
     * results are discarded, and the result is always null. An empty list means nothing is
     * invoked.
     */
    Object callFunction(String funcName, Map<String, Object> params) {
        for (WrapperLifecycleTemplate hotfixImpl : hotfixImplList) {
            if (hotfixImpl instanceof HotfixTemplate) {
                HotfixTemplate hotfixTemplate = (HotfixTemplate) hotfixImpl;
                ClassUtils.invoke(hotfixTemplate, MODULE_NAME, funcName, params);
            }
        }
        return null;
    }
}
