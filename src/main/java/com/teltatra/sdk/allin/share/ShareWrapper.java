/*
 * Loads the share plugin named by each sdk_list entry of the module config and forwards the app's
 * start, init, lifecycle template and the game's named calls to it. attachBaseContext has to run
 * first, because it is the only place mImpl is set, and appOnCreate, init,
 * getWrapperLifecycleTemplate and callFunction all read that field. With no plugin loaded,
 * appOnCreate does nothing, init only logs, and the lifecycle template is null.
 */
package com.teltatra.sdk.allin.share;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.utils.ClassUtils;
import com.teltatra.sdk.allin.core.utils.KwaiJSON;
import com.teltatra.sdk.allin.core.wrapper.BaseCoreWrapper;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "share" module: loads the share plugin named in its sdk_list (ShareMainland) and passes the
 * app's start, init, the game activity's lifecycle and the game's calls on to it.
 */
public class ShareWrapper extends BaseCoreWrapper {

    private static final String TAG = "ShareWrapper";

    /**
     * Eagerly created single instance; the private constructor below keeps it the only one.
     */
    private static final ShareWrapper sInstance = new ShareWrapper();

    public static ShareWrapper getInstance() {
        return sInstance;
    }

    private ShareWrapper() {
    }

    /**
     * The loaded plugin; the last of the sdk_list entries that loads. Null when none does.
     */
    private ShareTemplate mImpl;

    @Override
    public void attachBaseContext(Application application, Context context, String config) {
        super.attachBaseContext(application, context, config);
        // A null parse result, or an sdk_list that is missing or empty, logs an error and returns
        // with mImpl still null.
        JSONObject jsonObject = KwaiJSON.parseObject(config);
        JSONArray sdkList = jsonObject == null ? null : jsonObject.optJSONArray("sdk_list");
        if (sdkList == null || sdkList.length() == 0) {
            Flog.e(TAG, "share module init failed, please check sdk_list");
            return;
        }
        // Each entry is tried in order, and each one that loads gets its own attachBaseContext
        // call. Only the last one stays in mImpl, so with two loadable entries the first is
        // attached and then dropped.
        for (int i = 0; i < sdkList.length(); i++) {
            JSONObject pluginObj = sdkList.optJSONObject(i);
            if (pluginObj == null) {
                continue;
            }
            // org.json's optString gives "" when the key is absent.
            String className = pluginObj.optString("plugin_class_name");
            ShareTemplate impl = null;
            // The plugin is created only when ClassUtils accepts the class as a ShareTemplate;
            // otherwise impl stays null and the failure is logged below.
            if (ClassUtils.checkClass(className, ShareTemplate.class)) {
                impl = ClassUtils.getInstance(className, ShareTemplate.class);
            }
            if (impl != null) {
                // The plugin gets its own entry as JSON text, not the whole module config, and is
                // attached before it becomes mImpl.
                impl.attachBaseContext(application, context, pluginObj.toString());
                mImpl = impl;
                Flog.d(TAG, "load share plugin success for " + className);
            } else {
                Flog.e(TAG, "load share plugin failed for " + className);
            }
        }
    }

    @Override
    public void appOnCreate(Context context) {
        // The base wrapper runs first, then the plugin.
        super.appOnCreate(context);
        if (mImpl != null) {
            mImpl.onAppCreate(context);
        }
    }

    @Override
    public void init(Map<String, String> params, OnWrapperListener listener) {
        // The base init and the listener run even without a plugin; the plugin gets only the
        // params.
        super.init(params, listener);
        if (mImpl != null) {
            mImpl.init(params);
        } else {
            Flog.e(TAG, "Share impl no found, failed to init");
        }
    }

    @Override
    public WrapperLifecycleTemplate getWrapperLifecycleTemplate() {
        // Null when no plugin loaded.
        return mImpl;
    }

    @Override
    public String getWrapperName() {
        return "wrapper-share";
    }

    @Override
    public String getWrapperVersion() {
        return "3.6.0";
    }

    @Override
    public Object callFunction(String funcName, Map<String, Object> params) {
        // The function is looked up by name on the plugin; for example, funcName "share" reaches
        // ShareMainland.share(Map).
        Flog.d(TAG, "callFunction funcName:" + funcName);
        // A missing plugin or function answers the game with ClassUtils' not-found code.
        return ClassUtils.invoke(mImpl, "share", funcName, params);
    }
}
