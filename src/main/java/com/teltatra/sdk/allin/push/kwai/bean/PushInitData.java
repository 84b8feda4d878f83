package com.teltatra.sdk.allin.push.kwai.bean;

/**
 * What every process of the app needs to start push: the push user, its service token and the
 * environment. Kept as Gson JSON in the push data provider's "data" column.
 */
public class PushInitData {

    private long uid;
    private String serviceToken;
    private boolean staging;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    public boolean isStaging() {
        return staging;
    }

    public void setStaging(boolean staging) {
        this.staging = staging;
    }
}
