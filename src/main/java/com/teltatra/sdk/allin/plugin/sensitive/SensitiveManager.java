/*
 * Turns a map from the game into a JSON body, posts it to the sensitive-word check and reports
 * each outcome to the listener once as a CheckSensitiveResponse. A JSON answer gives its own
 * result and error_msg, an answer that is not JSON gives 20204, and a network failure gives the
 * exception's code and message. Either answer keeps the raw text so the caller can read
 * sensitiveResults. One shared instance serves all calls.
 */
package com.teltatra.sdk.allin.plugin.sensitive;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.plugin.sensitive.listener.CheckSensitiveListener;
import com.teltatra.sdk.allin.plugin.sensitive.model.CheckSensitiveResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the game's texts to the sensitive-word service and hands back its answer as
 * CheckSensitiveResponse, on the main thread.
 */
public class SensitiveManager {
    private static final String TAG = "Sensitive";

    /**
     * The answer is not a JSON object.
     */
    private static final int CODE_BAD_ANSWER = 20204;

    /**
     * The JVM initialises Holder only on the first getIns call, and class initialisation is
     * thread-safe, so the instance is created lazily and just once.
     */
    private static class Holder {
        private static final SensitiveManager INS = new SensitiveManager();
    }

    public static SensitiveManager getIns() {
        return Holder.INS;
    }

    private SensitiveManager() {
    }

    /**
     * The map goes as the JSON body, as the game gave it.
     */
    public void checkSensitiveWordsImpl(Map<String, Object> params, final CheckSensitiveListener listener,
                                        String host, String sdkUserId, String appId) {
        JSONObject body;
        try {
            // A null map sends an empty object. If converting the map throws, the error is logged
            // and an empty body is still sent, so the listener always gets an answer.
            body = params == null ? new JSONObject() : new JSONObject(params);
        } catch (Exception e) {
            Flog.e(TAG, "sensitive params to json: " + e.getMessage());
            body = new JSONObject();
        }
        KwaiHttp.ins().create(SensitiveRequest.class)
                .check(host, appId, sdkUserId, body)
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<String>() {
                    @Override
                    public void onResponse(String answer) {
                        try {
                            JSONObject json = new JSONObject(answer);
                            // An answer without a numeric "result" reports -1 rather than being
                            // treated as success.
                            listener.onResult(new CheckSensitiveResponse(json.optInt("result", -1),
                                    json.optString("error_msg"), answer));
                        } catch (JSONException e) {
                            Flog.e(TAG, "sensitive answer is not JSON: " + e.getMessage());
                            // The unparsable answer still goes back as the raw text, so the caller
                            // can see what the service returned.
                            listener.onResult(new CheckSensitiveResponse(CODE_BAD_ANSWER,
                                    "sensitive answer is not JSON", answer));
                        }
                    }

                    @Override
                    public void onFailure(KwaiNetException e) {
                        // No answer body exists on a network failure, so the raw text is empty
                        // rather than null.
                        listener.onResult(new CheckSensitiveResponse(e.getErrorCode(), e.getMessage(), ""));
                    }
                });
    }
}
