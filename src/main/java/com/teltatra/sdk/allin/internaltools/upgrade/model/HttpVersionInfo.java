package com.teltatra.sdk.allin.internaltools.upgrade.model;

/**
 * The version server's answer (read by Gson under these field names): result 1 is success; the
 * newest release's versionCode, versionName, packageName, description, force, url (the APK, or the
 * page to open), size in bytes, md5 of the APK, upgradeType and defaultUpgradeType (UpgradeMode
 * numbers) and customProtocol (a link the game may open itself).
 */
public class HttpVersionInfo {

    private int result;
    private int versionCode;
    private String versionName;
    private String packageName;
    private String description;
    private boolean force;
    private String url;
    private long size;
    private String md5;
    private int upgradeType;
    private int defaultUpgradeType;
    private String customProtocol;

    public HttpVersionInfo() {
    }

    public int getResult() {
        return result;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isForce() {
        return force;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }

    public int getUpgradeType() {
        return upgradeType;
    }

    public int getDefaultUpgradeType() {
        return defaultUpgradeType;
    }

    public String getCustomProtocol() {
        return customProtocol;
    }
}
