package com.teltatra.sdk.allin.base.allinbase.views.webview.holders;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.AllinWebViewConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands an AllinWebViewConfig (with its listeners) to AllinWebViewActivity or AllinWebFrameView,
 * which only receive an id through their Intent or Bundle ("web_config_id").
 */
public class AllinWebViewConfigHolder {
    private static final String TAG = "AllinWebViewConfigHolder";
    private static volatile AllinWebViewConfigHolder sInstance;

    private final Map<String, AllinWebViewConfig> mConfigMap = new ConcurrentHashMap<>();

    public static AllinWebViewConfigHolder getInstance() {
        if (sInstance == null) {
            synchronized (AllinWebViewConfigHolder.class) {
                if (sInstance == null) {
                    sInstance = new AllinWebViewConfigHolder();
                }
            }
        }
        return sInstance;
    }

    /**
     * Keeps the config and returns the id to pass as "web_config_id". A null config saves the
     * default one.
     */
    public String save(AllinWebViewConfig config) {
        String id = UUID.randomUUID().toString();
        mConfigMap.put(id, config != null ? config : new AllinWebViewConfig.Builder().build());
        return id;
    }

    /**
     * The config saved under id, or a default config when the id is unknown; never null. The
     * config stays saved, so a recreated activity finds it again.
     */
    public AllinWebViewConfig getWebViewConfig(String id) {
        AllinWebViewConfig config = TextUtils.isEmpty(id) ? null : mConfigMap.get(id);
        if (config == null) {
            Flog.d(TAG, "no config for id " + id + ", use the default");
            return new AllinWebViewConfig.Builder().build();
        }
        return config;
    }

    public void remove(String id) {
        if (!TextUtils.isEmpty(id)) {
            mConfigMap.remove(id);
        }
    }
}
