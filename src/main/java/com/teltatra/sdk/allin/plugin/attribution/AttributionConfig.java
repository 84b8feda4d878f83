package com.teltatra.sdk.allin.plugin.attribution;

/**
 * Settings of the attribution plugin: the backend hosts, the app, where the result goes, and the
 * values the plugin asks the SDK for when it sends (IAttributionDynamicParamListener).
 */
public class AttributionConfig {
    private String host;
    private String ipv6Host;
    private String appId;
    private String testId;
    private OnAdActiveListener onAdActiveListener;
    private IAttributionDynamicParamListener dynamicParamListener;

    /**
     * Answers one flag ("getUserAgent"); null when it has no value.
     */
    public interface IAttributionDynamicParamListener {
        Object getParam(String flag);
    }

    public AttributionConfig setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * The same backend reached over IPv6, so it sees the device's IPv6 address too.
     */
    public AttributionConfig setIpv6Host(String ipv6Host) {
        this.ipv6Host = ipv6Host;
        return this;
    }

    public AttributionConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public AttributionConfig setTestId(String testId) {
        this.testId = testId;
        return this;
    }

    public AttributionConfig setOnAdActiveListener(OnAdActiveListener onAdActiveListener) {
        this.onAdActiveListener = onAdActiveListener;
        return this;
    }

    public AttributionConfig setDynamicParamListener(IAttributionDynamicParamListener dynamicParamListener) {
        this.dynamicParamListener = dynamicParamListener;
        return this;
    }

    public String getHost() {
        return host;
    }

    public String getIpv6Host() {
        return ipv6Host;
    }

    public String getAppId() {
        return appId;
    }

    public String getTestId() {
        return testId;
    }

    public OnAdActiveListener getOnAdActiveListener() {
        return onAdActiveListener;
    }

    /**
     * The listener's answer for the flag, null without a listener or when it fails.
     */
    public Object getDynamicParam(String flag) {
        if (dynamicParamListener == null) {
            return null;
        }
        try {
            return dynamicParamListener.getParam(flag);
        } catch (Exception e) {
            return null;
        }
    }
}
