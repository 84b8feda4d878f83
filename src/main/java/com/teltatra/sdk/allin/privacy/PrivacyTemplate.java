package com.teltatra.sdk.allin.privacy;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;
import com.teltatra.sdk.allin.core.wrapper.privacy.OnPrivacyWrapperListener;

import java.util.Map;

/**
 * Base of the privacy plugins loaded by class name from the privacy module's sdk_list. The game's
 * calls reach a plugin's public methods by name (showPrivacy, showPrivacyProtocol...).
 */
public abstract class PrivacyTemplate extends WrapperLifecycleTemplate {

    private static final String TAG = "PrivacyTemplate";

    /**
     * @param moduleConfig the plugin's own sdk_list entry, as JSON text
     */
    public abstract void attachBaseContext(Context base, String moduleConfig);

    public void appOnCreate(Context context) {
        Flog.v(TAG, "appOnCreate privacy name:[" + getName() + "], version:[" + getVersion() + "]");
    }

    /**
     * The plugin answers listener.onNext once the player has agreed or refused.
     */
    public void init(OnPrivacyWrapperListener listener) {
        Flog.v(TAG, "init privacy name:[" + getName() + "], version:[" + getVersion() + "]");
    }

    /**
     * Opens one agreement page, ext {"protocol": name}.
     */
    public abstract void showPrivacyProtocol(Map<String, Object> ext);

    /**
     * Stores the player's choice, ext {"agree": "true"}.
     */
    public abstract void setPrivacyState(Map<String, Object> ext);

    public abstract boolean getPrivacyState(Map<String, Object> ext);

    public abstract String getName();

    public abstract String getVersion();
}
