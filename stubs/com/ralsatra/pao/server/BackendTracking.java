// Part of the stand-in for the SDK's backend (see BackendServer): ad attribution on the api and
// ipv6 hosts, and the ThinkingData receiver (ta-api.example, ta-api-intl.example) that the
// ThinkingData stand-in (stubs/cn/thinkingdata) posts its events to.
package com.ralsatra.pao.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracking paths: POST /game/attribution/active and the ThinkingData receiver's POST /sync and
 * /data_debug. {@link #thinkingEvents()} is the test hook for what the receiver got.
 */
public final class BackendTracking {

    /** Events received by the ThinkingData receiver, oldest first. */
    static final List<JSONObject> THINKING_EVENTS = new CopyOnWriteArrayList<>();

    private BackendTracking() {
    }

    /** The ThinkingData events received on /sync and /data_debug, oldest first. */
    public static List<JSONObject> thinkingEvents() {
        return Collections.unmodifiableList(new ArrayList<>(THINKING_EVENTS));
    }

    /** Forgets the received ThinkingData events. */
    public static void clearThinkingEvents() {
        THINKING_EVENTS.clear();
    }

    // ---- attribution: POST {host | api_host_ipv6}/game/attribution/active, form app_id, test_id, user_agent, … ----

    static void attributionActive(BackendExchange ex) throws Exception {
        if (!"POST".equals(ex.method)) {
            ex.json(405, result(BackendApi.RESULT_BAD_PARAM, "POST only"));
            return;
        }
        if (!ex.host.startsWith("api.") && !ex.host.startsWith("ipv6.")) {
            ex.json(404, result(BackendApi.RESULT_NOT_FOUND, "no attribution on " + ex.host));
            return;
        }
        String appId = ex.param("app_id");
        if (appId == null || appId.isEmpty()) {
            ex.json(200, result(BackendApi.RESULT_BAD_PARAM, "app_id is required"));
            return;
        }
        ex.json(200, result(BackendApi.RESULT_OK, ""));
    }

    // ---- ThinkingData receiver: POST {ta url}/sync | /data_debug, body {"#app_id", "data": [event], "#flush_time"} ----

    static void thinkingReceive(BackendExchange ex) throws Exception {
        if (!ex.host.startsWith("ta-api")) {
            ex.json(404, result(BackendApi.RESULT_NOT_FOUND, "no such path: " + ex.path));
            return;
        }
        if (!"POST".equals(ex.method)) {
            ex.json(405, new JSONObject().put("code", -1).put("msg", "POST only"));
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(ex.bodyText());
        } catch (Exception e) {
            ex.json(200, new JSONObject().put("code", -1).put("msg", "body must be a JSON object"));
            return;
        }
        JSONArray data = body.optJSONArray("data");
        if (body.optString("#app_id").isEmpty() || data == null) {
            ex.json(200, new JSONObject().put("code", -1).put("msg", "#app_id and data are required"));
            return;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject event = data.optJSONObject(i);
            if (event != null && !event.optString("#event_name").isEmpty()) {
                THINKING_EVENTS.add(event);
            }
        }
        ex.json(200, new JSONObject().put("code", 0));
    }

    private static JSONObject result(int result, String message) throws Exception {
        return new JSONObject().put("result", result).put("error_msg", message);
    }
}
