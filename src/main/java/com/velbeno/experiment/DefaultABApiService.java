/*
 * The ABApiService that AutoRegister installs when the app sets none. requestConfig makes a
 * blocking OkHttp call on the caller's thread and returns the body text. It throws IOException on
 * transport errors, on non-2xx codes and when there is no body.
 */
package com.velbeno.experiment;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * POSTs the form user_id, request_type to ABConstant.CONFIG_URL.
 */
class DefaultABApiService implements ABApiService {

    /**
     * There is one client per instance, with a ten-second limit on connect, read and write.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    @Override
    public String requestConfig(String userId, int requestType) throws IOException {
        FormBody body = new FormBody.Builder()
                .add("user_id", userId == null ? "" : userId)
                .add("request_type", String.valueOf(requestType))
                .build();
        Request request = new Request.Builder().url(ABConstant.CONFIG_URL).post(body).build();
        // try-with-resources closes the response, including when the status check throws.
        try (Response response = mClient.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            if (!response.isSuccessful() || responseBody == null) {
                throw new IOException("config request failed: HTTP " + response.code());
            }
            // string() reads the whole body before the response is closed.
            return responseBody.string();
        }
    }
}
