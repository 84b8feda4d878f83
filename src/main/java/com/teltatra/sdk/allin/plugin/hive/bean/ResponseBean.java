package com.teltatra.sdk.allin.plugin.hive.bean;

/**
 * Answer of a hive upload, e.g. {"status":1,"count":30}: status 1 when the events were taken.
 */
public class ResponseBean {
    private int status;

    public int getStatus() {
        return status;
    }
}
