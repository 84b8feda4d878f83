package com.teltatra.sdk.allin.plugin.uploader;

/**
 * Settings of the uploader: the game host, and values read from the host on each upload
 * ("getAppId", "getGameId", "getGameToken").
 */
public class UploaderInitConfig {
    private String host;
    private IDynamicParamListener listener;

    public String getHost() {
        return host;
    }

    public UploaderInitConfig setHost(String host) {
        this.host = host;
        return this;
    }

    public IDynamicParamListener getListener() {
        return listener;
    }

    public UploaderInitConfig setListener(IDynamicParamListener listener) {
        this.listener = listener;
        return this;
    }

    public interface IDynamicParamListener {
        Object getParam(String key);
    }
}
