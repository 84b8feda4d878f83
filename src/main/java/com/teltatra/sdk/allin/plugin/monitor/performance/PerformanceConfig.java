package com.teltatra.sdk.allin.plugin.monitor.performance;

/**
 * Settings of the performance plugin: the app it runs in (the reports get these fields from the
 * tracking module's common params), and the {@link DynamicParamsListener} through which it asks
 * for the values it cannot read itself.
 */
public class PerformanceConfig {
    private String appId;
    private String host;
    private String channel;
    private String sdkVersion;
    private String versionName;
    private DynamicParamsListener dynamicParamsListener;

    /**
     * Answers one key: "getNetworkType", "getLocalDNS", "getSdkHostSet" (Set of host names),
     * "getSdkUserId", "isPrivacyAgree" (Boolean), "getDeviceId", "getGlobalId",
     * "getPingIntervalMillis" (Long); null when it has no value.
     */
    public interface DynamicParamsListener {
        Object getParam(String key);
    }

    public PerformanceConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public PerformanceConfig setHost(String host) {
        this.host = host;
        return this;
    }

    public PerformanceConfig setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public PerformanceConfig setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }

    public PerformanceConfig setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public PerformanceConfig setDynamicParamsListener(DynamicParamsListener dynamicParamsListener) {
        this.dynamicParamsListener = dynamicParamsListener;
        return this;
    }

    /**
     * The listener's answer for the key; null without a listener or when it fails.
     */
    public Object getParam(String key) {
        if (dynamicParamsListener == null) {
            return null;
        }
        try {
            return dynamicParamsListener.getParam(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * False until the SDK says the user agreed to the privacy policy.
     */
    public boolean isPrivacyAgree() {
        Object agree = getParam("isPrivacyAgree");
        return agree instanceof Boolean && (Boolean) agree;
    }
}
