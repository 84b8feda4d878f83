package com.teltatra.sdk.allin.qrcode;

import android.content.Context;

import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

/**
 * Base of the QR code module's plugin, loaded by class name from the module's sdk_list; the game
 * reaches its public func(Map) methods by name.
 */
public abstract class QRCodeTemplate extends WrapperLifecycleTemplate {

    /**
     * @param config the plugin's own sdk_list entry as JSON text
     */
    public abstract void attachBaseContext(Context base, String config);

    public void onAppCreate(Context context) {
    }

    public void init() {
    }

    public abstract String getPluginName();

    public abstract String getPluginVersion();
}
