package com.teltatra.sdk.allin.plugin.hive.bean;

/**
 * Answer of a hive upload: {"status":1,"message":""}, status 1 when the events were taken.
 */
public class ResponseBean {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
