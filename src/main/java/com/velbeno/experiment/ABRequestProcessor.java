/*
 * Fetches one user's configs off the caller's thread and hands them to ABManager. requestConfig
 * queues request on a static single-thread executor, so the requests of every processor run one at
 * a time in the order they were queued. request asks ABManager's current ABApiService for the raw
 * answer, turns it into a config map with parseResponse and passes that map to onRequestSuccess.
 * Network, parse and runtime errors stop before onRequestSuccess and are only logged.
 */
package com.velbeno.experiment;

import android.util.Log;

import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.JsonElement;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.JsonObject;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.JsonParseException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One config request for a user: fetched through ABManager's ABApiService on a background thread
 * (requests run one after another), then handed to ABManager. A failed request is only logged;
 * the stored configs stay in use.
 */
public class ABRequestProcessor {

    private static final String TAG = "ABRequestProcessor";

    /**
     * A daemon thread does not keep the process alive while a request is pending. Because the
     * executor is static, all instances share this one thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ab-config-request");
        thread.setDaemon(true);
        return thread;
    });

    private final String mUserId;

    public ABRequestProcessor(String userId) {
        mUserId = userId;
    }

    /**
     * Returns at once; see ABApiService for the request types.
     */
    public void requestConfig(final int requestType) {
        // Any failure is logged on the worker thread, so the caller never sees an exception.
        EXECUTOR.execute(() -> request(requestType));
    }

    private void request(int requestType) {
        // The service is looked up for each request, so a service set after this processor was
        // built is still used.
        ABApiService service = ABManager.getInstance().getApiService();
        if (service == null) {
            Log.w(TAG, "no ABApiService, request " + requestType + " dropped");
            return;
        }
        try {
            // An answer with result 1 but no object at data.configs still reaches
            // onRequestSuccess, with the configs parsed from an empty object.
            Map<String, ABConfig> configs = parseResponse(service.requestConfig(mUserId, requestType));
            Log.i(TAG, "request " + requestType + " got " + configs.size() + " configs");
            ABManager.getInstance().onRequestSuccess(mUserId, configs);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "request " + requestType + " failed: " + e);
        }
    }

    /**
     * The configs of the server's answer; an answer whose result is not 1 throws.
     */
    static Map<String, ABConfig> parseResponse(String body) throws IOException {
        JsonObject root;
        try {
            // A Gson syntax error is wrapped as IOException, so request has a single failure path.
            root = ABConfigParser.GSON.fromJson(body, JsonObject.class);
        } catch (JsonParseException e) {
            throw new IOException("bad config answer", e);
        }
        // Gson's fromJson returns null for an empty body.
        if (root == null) {
            throw new IOException("empty config answer");
        }
        // A missing result counts as 0 and so fails. For example, {"result":2,"error_msg":"busy"}
        // throws "config answer result 2: busy".
        int result = root.has("result") ? root.get("result").getAsInt() : 0;
        if (result != 1) {
            JsonElement message = root.get("error_msg");
            throw new IOException("config answer result " + result + ": "
                    + (message == null || message.isJsonNull() ? "" : message.getAsString()));
        }
        JsonElement data = root.get("data");
        // Only an object at data whose configs member is also an object is used. Any other shape,
        // such as {"result":1}, falls back to an empty object.
        JsonObject configs = data != null && data.isJsonObject() && data.getAsJsonObject().has("configs")
                && data.getAsJsonObject().get("configs").isJsonObject()
                ? data.getAsJsonObject().getAsJsonObject("configs") : new JsonObject();
        return ABConfigParser.parseConfigs(configs);
    }
}
