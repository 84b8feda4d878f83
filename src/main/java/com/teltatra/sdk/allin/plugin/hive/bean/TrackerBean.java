package com.teltatra.sdk.allin.plugin.hive.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One hive record: the common package (app, device, user), the event package, the record's
 * number on this device and the device's time zone.
 */
public class TrackerBean {
    private CommonPackageBean commonPackage;
    private long clientIncrementId;
    private EventPackageBean eventPackage;
    private String timeZone;

    public void setCommonPackage(CommonPackageBean commonPackage) {
        this.commonPackage = commonPackage;
    }

    /**
     * @param clientIncrementId the record's number on this device, counting up from 1 (0 for
     *                          records outside the count)
     */
    public void setClientIncrementId(long clientIncrementId) {
        this.clientIncrementId = clientIncrementId;
    }

    public void setEventPackage(EventPackageBean eventPackage) {
        this.eventPackage = eventPackage;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * {"common_package":{..}, "client_increment_id":n, "event_package":{..}, "time_zone":".."}
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("common_package", commonPackage == null ? new JSONObject() : commonPackage.toJSON());
        json.put("client_increment_id", clientIncrementId);
        json.put("event_package", eventPackage == null ? new JSONObject() : eventPackage.toJSON());
        json.put("time_zone", timeZone == null ? "" : timeZone);
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
