package com.teltatra.sdk.allin.push;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.Map;

/**
 * Base of the push plugins that PushWrapperInternal loads by class name from the module's
 * sdk_list. The default hooks only log the plugin's name and version.
 */
public abstract class PushTemplate extends WrapperLifecycleTemplate {

    private static final String TAG = "PushTemplate";

    /**
     * @param pluginConfig the plugin's own sdk_list entry, as JSON text
     */
    public void attachBaseContext(Application application, Context base, String pluginConfig) {
        Flog.v(TAG, "attachBaseContext push name:[" + getPluginName() + "], version:[" + getPluginVersion() + "]");
    }

    public void onAppCreate(Context context) {
        Flog.v(TAG, "onAppCreate push name:[" + getPluginName() + "], version:[" + getPluginVersion() + "]");
    }

    public void init(Map<String, String> config) {
        Flog.v(TAG, "init push name:[" + getPluginName() + "], version:[" + getPluginVersion() + "]");
    }

    public abstract String getPluginName();

    public abstract String getPluginVersion();
}
