package com.teltatra.sdk.allin.plugin.gateway;

/**
 * Fixed settings of the game gateway: the API host, the CDN host of the published zone and
 * server lists, and the app's id, version and channel.
 */
public class GatewayConfig {
    private String host;
    private String appId;
    private String appVersion;
    private String cdnHost;
    private String channel;

    public String getHost() {
        return host;
    }

    public GatewayConfig setHost(String host) {
        this.host = host;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public GatewayConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public GatewayConfig setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public String getCdnHost() {
        return cdnHost;
    }

    public GatewayConfig setCdnHost(String cdnHost) {
        this.cdnHost = cdnHost;
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public GatewayConfig setChannel(String channel) {
        this.channel = channel;
        return this;
    }
}
