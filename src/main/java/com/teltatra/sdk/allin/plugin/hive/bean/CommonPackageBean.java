package com.teltatra.sdk.allin.plugin.hive.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The common part of a hive record: which app, device and user it comes from. Fields left unset
 * are sent as "".
 */
public class CommonPackageBean {
    private String appId;
    private String randomId;
    private String channel;
    private String packageChannel;
    private String allinSdkVersion;
    private double zoneOffset;
    /**
     * Device, app and session fields HiveTracker adds from its config, by JSON key.
     */
    private final Map<String, Object> extras = new HashMap<>();

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRandomId(String randomId) {
        this.randomId = randomId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setPackageChannel(String packageChannel) {
        this.packageChannel = packageChannel;
    }

    public void setAllinSdkVersion(String allinSdkVersion) {
        this.allinSdkVersion = allinSdkVersion;
    }

    /**
     * @param zoneOffset the time zone's offset from UTC in hours, e.g. 8.0 or 5.75
     */
    public void setZoneOffset(double zoneOffset) {
        this.zoneOffset = zoneOffset;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value == null ? "" : value);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        json.put("app_id", orEmpty(appId));
        json.put("random_id", orEmpty(randomId));
        json.put("channel", orEmpty(channel));
        json.put("package_channel", orEmpty(packageChannel));
        json.put("allin_sdk_version", orEmpty(allinSdkVersion));
        json.put("zone_offset", zoneOffset);
        return json;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
