package com.teltatra.sdk.allin.share;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.Map;

/**
 * Base of the share module's plugins. The game's calls reach the plugin's public func(Map)
 * methods by name.
 */
public abstract class ShareTemplate extends WrapperLifecycleTemplate {

    /**
     * @param pluginConfig the plugin's own sdk_list entry, as JSON text
     */
    public abstract void attachBaseContext(Application application, Context context, String pluginConfig);

    /**
     * Application.onCreate被调用时用于启动
     */
    public void onAppCreate(Context context) {
    }

    /**
     * @param params the game's init config
     */
    public abstract void init(Map<String, String> params);

    public abstract String getName();

    public abstract String getVersion();
}
