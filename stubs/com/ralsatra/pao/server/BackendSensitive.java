// Part of the stand-in for the SDK's backend (see BackendServer): the sensitive-word check.
package com.ralsatra.pao.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST {hostGame}/sensitive/check?app_id&amp;game_id (com.teltatra.sdk.allin.plugin.sensitive
 * .SensitiveRequest), JSON body {"texts":[…]} or {"text":"…"}: each text with whether it holds a
 * word of the list, the words found and the text with them masked, as
 * {"result":1,"error_msg":"","sensitiveResults":[{"text","isSensitive","hitWords","filteredText"}]}.
 * The operator can make the next answers break their "sensitiveResults" ({@link #breakNext}).
 */
public final class BackendSensitive {

    static final List<String> WORDS = Arrays.asList("外挂", "赌博", "代练", "fuck", "cheat");

    private static final AtomicInteger BROKEN = new AtomicInteger();

    private BackendSensitive() {
    }

    /** The next `times` answers carry "sensitiveResults" as text instead of an array. */
    public static void breakNext(int times) {
        BROKEN.set(times);
    }

    static void check(BackendExchange ex) throws Exception {
        if (isEmpty(ex.param("app_id"))) {
            ex.json(200, error(BackendApi.RESULT_BAD_PARAM, "app_id is required"));
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(ex.bodyText());
        } catch (Exception e) {
            ex.json(200, error(BackendApi.RESULT_BAD_PARAM, "body must be a JSON object"));
            return;
        }
        List<String> texts = new ArrayList<>();
        JSONArray array = body.optJSONArray("texts");
        for (int i = 0; array != null && i < array.length(); i++) {
            texts.add(array.optString(i));
        }
        if (body.has("text")) {
            texts.add(body.optString("text"));
        }
        if (texts.isEmpty()) {
            ex.json(200, error(BackendApi.RESULT_BAD_PARAM, "texts or text is required"));
            return;
        }
        JSONObject answer = new JSONObject().put("result", BackendApi.RESULT_OK).put("error_msg", "");
        if (BROKEN.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            ex.json(200, answer.put("sensitiveResults", "unavailable"));
            return;
        }
        JSONArray results = new JSONArray();
        for (String text : texts) {
            JSONArray hits = new JSONArray();
            String filtered = text;
            for (String word : WORDS) {
                if (text.toLowerCase(Locale.ROOT).contains(word)) {
                    hits.put(word);
                    filtered = filtered.replaceAll("(?i)" + java.util.regex.Pattern.quote(word), "*".repeat(word.length()));
                }
            }
            results.put(new JSONObject().put("text", text).put("isSensitive", hits.length() > 0)
                    .put("hitWords", hits).put("filteredText", filtered));
        }
        ex.json(200, answer.put("sensitiveResults", results));
    }

    private static JSONObject error(int result, String message) throws Exception {
        return new JSONObject().put("result", result).put("error_msg", message);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
