// Stand-in for the Kwai push SDK's token registry (com.kwai.android.register.TokenManager), not
// served. It keeps the tokens in process, per channel, and registers each new one with the push
// API (POST {api host}/push/api/token, the backend stand-in's path) through the app's client.
package com.kwai.android.register;

import android.text.TextUtils;
import android.util.Log;

import com.kwai.android.common.bean.Channel;
import com.kwai.android.dispatcher.KwaiPush;
import com.kwai.android.dispatcher.PushConfig;
import com.kwai.lib.interfacies.IPushApiBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TokenManager {

    private static final String TAG = "KwaiPushSDK";
    private static final Map<Channel, String> TOKENS = new ConcurrentHashMap<>();
    private static OkHttpClient sApiClient;

    /**
     * Registers the channel's token. An empty token, or one before KwaiPush.initialize, is
     * dropped; an unchanged token is skipped unless ignoreRestrict.
     */
    public static void uploadToken(Channel channel, String token, boolean ignoreRestrict) {
        if (channel == null || TextUtils.isEmpty(token)) {
            Log.w(TAG, "uploadToken: no channel or token");
            return;
        }
        if (!KwaiPush.isInitialized()) {
            Log.w(TAG, "uploadToken " + channel + ": KwaiPush is not initialised");
            return;
        }
        if (!ignoreRestrict && token.equals(TOKENS.get(channel))) {
            Log.i(TAG, "uploadToken " + channel + ": unchanged");
            return;
        }
        TOKENS.put(channel, token);
        PushConfig config = KwaiPush.getConfig();
        IPushApiBuilder api = config.getApiBuilder();
        if (api == null) {
            Log.w(TAG, "uploadToken " + channel + ": no push API");
            return;
        }
        Log.i(TAG, "uploadToken " + channel + " for push API " + api.getApiHost());
        Request request = new Request.Builder().url(api.getApiHost() + "/push/api/token")
                .post(new FormBody.Builder().add("provider", channel.name()).add("token", token).build())
                .build();
        apiClient(api).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "uploadToken " + channel + " failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.i(TAG, "uploadToken " + channel + " answered " + response.code());
                response.close();
            }
        });
    }

    /** The app's push API client, asked for once. */
    private static synchronized OkHttpClient apiClient(IPushApiBuilder api) {
        if (sApiClient == null) {
            sApiClient = api.getApiOkhttpClient();
        }
        return sApiClient;
    }

    /**
     * The channel's registered token, or null.
     */
    public static String getToken(Channel channel) {
        return TOKENS.get(channel);
    }
}
