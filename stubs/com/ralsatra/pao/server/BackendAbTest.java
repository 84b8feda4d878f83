// Part of the stand-in for the SDK's backend (see BackendServer): the A/B config server of the
// bundled A/B SDK (com.velbeno.experiment).
package com.ralsatra.pao.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * POST {api host}/game/abtest/config, form user_id (empty when signed out) and request_type
 * (1 app create, 3 back from background, 5 login, 6 logout), as the A/B SDK's default
 * ABApiService sends it. Answers the "result" envelope with data {user_id, request_type,
 * configs: {key: {worldType, policyType, value}}}: the device's experiments (worldType 1) for
 * everyone, and the user's (worldType 0) only for a signed-in user. Until a test sets its own
 * with {@link #setConfig}, the device has "ab_new_home_page" = true and each user
 * "ab_pay_guide" = {"style":"b","user":user_id}, both policyType 2 (applied at once).
 */
public final class BackendAbTest {

    static final String PATH = "/game/abtest/config";

    /** Key → config of the device's experiments. */
    private static final Map<String, JSONObject> DEVICE_CONFIGS = new ConcurrentHashMap<>();
    /** User id → (key → config) of that user's experiments. */
    private static final Map<String, Map<String, JSONObject>> USER_CONFIGS = new ConcurrentHashMap<>();
    private static volatile boolean sCustom;

    private BackendAbTest() {
    }

    /**
     * The operator's side: from now on the backend answers these experiments (the defaults go).
     *
     * @param userId null for a device experiment (worldType should then be 1), else the user's
     * @param value a JSON value: Boolean, Number, String, JSONObject or JSONArray
     */
    public static synchronized void setConfig(String userId, String key, int worldType, int policyType,
            Object value) {
        if (!sCustom) {
            DEVICE_CONFIGS.clear();
            USER_CONFIGS.clear();
            sCustom = true;
        }
        JSONObject config = new JSONObject();
        try {
            config.put("worldType", worldType).put("policyType", policyType).put("value", value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        if (userId == null) {
            DEVICE_CONFIGS.put(key, config);
        } else {
            USER_CONFIGS.computeIfAbsent(userId, id -> new ConcurrentHashMap<>()).put(key, config);
        }
    }

    /** Back to the default experiments. */
    public static synchronized void reset() {
        DEVICE_CONFIGS.clear();
        USER_CONFIGS.clear();
        sCustom = false;
    }

    static void config(BackendExchange ex) throws Exception {
        if (!"POST".equals(ex.method)) {
            ex.json(405, error(BackendApi.RESULT_BAD_PARAM, "POST only"));
            return;
        }
        int requestType;
        try {
            requestType = Integer.parseInt(ex.param("request_type"));
        } catch (RuntimeException e) {
            ex.json(200, error(BackendApi.RESULT_BAD_PARAM, "request_type must be a number"));
            return;
        }
        String userId = ex.param("user_id") == null ? "" : ex.param("user_id");
        JSONObject configs = new JSONObject();
        synchronized (BackendAbTest.class) {
            if (!sCustom) {
                configs.put("ab_new_home_page", new JSONObject().put("worldType", 1).put("policyType", 2)
                        .put("value", true));
                if (!userId.isEmpty()) {
                    configs.put("ab_pay_guide", new JSONObject().put("worldType", 0).put("policyType", 2)
                            .put("value", new JSONObject().put("style", "b").put("user", userId)));
                }
            } else {
                for (Map.Entry<String, JSONObject> entry : DEVICE_CONFIGS.entrySet()) {
                    configs.put(entry.getKey(), entry.getValue());
                }
                Map<String, JSONObject> user = userId.isEmpty() ? null : USER_CONFIGS.get(userId);
                if (user != null) {
                    for (Map.Entry<String, JSONObject> entry : user.entrySet()) {
                        configs.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        JSONObject data = new JSONObject().put("user_id", userId).put("request_type", requestType)
                .put("configs", configs);
        ex.json(200, new JSONObject().put("result", BackendApi.RESULT_OK).put("error_msg", "").put("data", data));
    }

    private static JSONObject error(int result, String message) throws Exception {
        return new JSONObject().put("result", result).put("error_msg", message);
    }
}
