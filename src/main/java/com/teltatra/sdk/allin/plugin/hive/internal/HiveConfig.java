package com.teltatra.sdk.allin.plugin.hive.internal;

/**
 * What HiveTracker needs from the SDK: where to upload, and the app and device fields of every
 * record. Values that change while the app runs (session, user, server) are asked for through
 * the {@link DynamicParamListener} each time a record is built.
 */
public class HiveConfig {
    private String host;
    private String appId;
    private String channel;
    private String versionName;
    private int versionCode;
    private String packageName;
    private String osVersion;
    private String deviceBrand;
    private String deviceModel;
    private String sdkVersion;
    private String distributionChannels;
    private String networkType;
    private String networkIsp;
    private String publishAppMarket;
    private boolean overseaEnv;
    private DynamicParamListener dynamicParamListener;

    /**
     * Answers one key ("getAcceptLanguage", "getSessionId", "getGlobalId", "getGameId",
     * "getDeviceId", "getDeviceUA", "getServerId"); null when it has no value.
     */
    public interface DynamicParamListener {
        String getParam(String key);
    }

    public HiveConfig setHost(String host) {
        this.host = host;
        return this;
    }

    public HiveConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public HiveConfig setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public HiveConfig setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public HiveConfig setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public HiveConfig setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public HiveConfig setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public HiveConfig setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
        return this;
    }

    public HiveConfig setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
        return this;
    }

    public HiveConfig setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }

    public HiveConfig setDistributionChannels(String distributionChannels) {
        this.distributionChannels = distributionChannels;
        return this;
    }

    public HiveConfig setNetworkType(String networkType) {
        this.networkType = networkType;
        return this;
    }

    public HiveConfig setNetworkIsp(String networkIsp) {
        this.networkIsp = networkIsp;
        return this;
    }

    public HiveConfig setPublishAppMarket(String publishAppMarket) {
        this.publishAppMarket = publishAppMarket;
        return this;
    }

    public HiveConfig setOverseaEnv(boolean overseaEnv) {
        this.overseaEnv = overseaEnv;
        return this;
    }

    public HiveConfig setDynamicParamListener(DynamicParamListener dynamicParamListener) {
        this.dynamicParamListener = dynamicParamListener;
        return this;
    }

    public String getHost() {
        return host;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getDistributionChannels() {
        return distributionChannels;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getNetworkIsp() {
        return networkIsp;
    }

    public String getPublishAppMarket() {
        return publishAppMarket;
    }

    public boolean isOverseaEnv() {
        return overseaEnv;
    }

    /**
     * The listener's answer for the key, null without a listener or when it fails.
     */
    public String getDynamicParam(String key) {
        if (dynamicParamListener == null) {
            return null;
        }
        try {
            return dynamicParamListener.getParam(key);
        } catch (Exception e) {
            return null;
        }
    }
}
