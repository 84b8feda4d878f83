package com.teltatra.sdk.allin.plugin.hive.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The event part of a hive record: what happened and when, with its params.
 */
public class EventPackageBean {
    private String action;
    private long clientTimestamp;
    private HashMap<String, Object> elementParams;

    public void setAction(String action) {
        this.action = action;
    }

    public void setClientTimestamp(long clientTimestamp) {
        this.clientTimestamp = clientTimestamp;
    }

    public void setElementParams(HashMap<String, Object> elementParams) {
        this.elementParams = elementParams;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("action", action == null ? "" : action);
        json.put("client_timestamp", clientTimestamp);
        // Nested maps, lists and arrays become JSON objects and arrays.
        json.put("element_params", elementParams == null ? new JSONObject() : new JSONObject(elementParams));
        return json;
    }
}
