package com.teltatra.sdk.allin.plugin.sensitive.model;

/**
 * A sensitive-word check's answer: result (1 success), error_msg, and the answer's raw JSON text,
 * which holds "sensitiveResults". A request that failed has its error code as result and an empty
 * text.
 */
public class CheckSensitiveResponse {
    private final int result;
    private final String error_msg;
    private final String originJSON;

    public CheckSensitiveResponse(int result, String error_msg, String originJSON) {
        this.result = result;
        this.error_msg = error_msg;
        this.originJSON = originJSON;
    }

    public int getResult() {
        return result;
    }

    public String getError_msg() {
        return error_msg;
    }

    public String getOriginJSON() {
        return originJSON;
    }
}
