package com.teltatra.sdk.allin.plugin.gamenotice;

/**
 * Settings of the game notice: app id and version and the API host, plus values read from the host
 * on each query through IDynamicParameterListener.
 */
public class NoticeConfig {
    private String appId;
    private String appVersion;
    private String host;
    private IDynamicParameterListener dynamicParameterListener;

    public String getAppId() {
        return appId;
    }

    public NoticeConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public NoticeConfig setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public String getHost() {
        return host;
    }

    public NoticeConfig setHost(String host) {
        this.host = host;
        return this;
    }

    public IDynamicParameterListener getIDynamicParameterListener() {
        return dynamicParameterListener;
    }

    public NoticeConfig setIDynamicParameterListener(IDynamicParameterListener listener) {
        this.dynamicParameterListener = listener;
        return this;
    }

    /**
     * Keys: "getServerId", "getNoticeWebUrl", "getGameNoticeCacheSwitch" (Boolean),
     * "getGameNoticeHorizontalScreenUrl", "getGameNoticeVerticalScreenUrl".
     */
    public interface IDynamicParameterListener {
        Object getParams(String key);
    }
}
