package com.teltatra.sdk.allin.plugin.hive.bean;

import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Map;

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
        // Nested maps, lists and arrays become JSON objects and arrays; other objects (such as a
        // DateComponent), which org.json cannot wrap, are serialised by Gson.
        JSONObject params = elementParams == null ? new JSONObject() : new JSONObject(elementParams);
        if (elementParams != null) {
            for (Map.Entry<String, Object> entry : elementParams.entrySet()) {
                if (entry.getValue() != null && JSONObject.wrap(entry.getValue()) == null) {
                    params.put(entry.getKey(), new JSONTokener(new Gson().toJson(entry.getValue())).nextValue());
                }
            }
        }
        json.put("element_params", params);
        return json;
    }
}
