/*
 * Holds one release's data for the APK upgrade and converts it to and from JSON under the same
 * nine keys, so a saved record can be read back later. The JSON constructor and toJSONObject work
 * as a pair; the other members are plain getters and setters.
 */
package com.teltatra.sdk.allin.internaltools.upgrade.download;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The release the APK upgrade works on, kept as JSON between runs (so a finished download is found
 * again): version code and name, description, force, APK url, size, md5, package name and where
 * the APK was saved.
 */
public class VersionInfo {

    private int version;
    private String versionName;
    private String description;
    private boolean force;
    private String url;
    /**
     * Size of the APK in bytes; SdcardSpeaceWaringTipDialog compares it with the free bytes of the
     * app's files folder.
     */
    private long size;
    private String md5;
    /**
     * Where the downloaded APK was saved; read back as an empty string when the key is absent.
     */
    private String downloadFilePath;
    /**
     * Set through setPackageName and saved under the key packageName.
     */
    String packageName;

    public VersionInfo() {
    }

    /**
     * From the JSON toJSONObject made; missing keys keep their defaults.
     */
    public VersionInfo(JSONObject json) {
        // optInt, optBoolean and optLong fall back to 0, false and 0 for a missing or
        // unconvertible key, and each optString call falls back to the empty string.
        version = json.optInt("version");
        versionName = json.optString("versionName", "");
        description = json.optString("description", "");
        force = json.optBoolean("force");
        url = json.optString("url", "");
        size = json.optLong("size");
        md5 = json.optString("md5", "");
        downloadFilePath = json.optString("downloadFilePath", "");
        packageName = json.optString("packageName", "");
    }

    /**
     * Null when it cannot be built.
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("version", version);
            // Null strings are stored as empty strings, so reading the JSON back gives "" where
            // this object held null.
            json.put("versionName", versionName == null ? "" : versionName);
            json.put("description", description == null ? "" : description);
            json.put("force", force);
            json.put("url", url == null ? "" : url);
            json.put("size", size);
            json.put("md5", md5 == null ? "" : md5);
            json.put("downloadFilePath", downloadFilePath == null ? "" : downloadFilePath);
            json.put("packageName", packageName == null ? "" : packageName);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * True for a forced update: the dialogs then hide their close view and do not close on back.
     */
    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    public void setDownloadFilePath(String downloadFilePath) {
        this.downloadFilePath = downloadFilePath;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
