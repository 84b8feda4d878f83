// Stand-in for the Kwai push SDK's token registry (com.kwai.android.register.TokenManager), not
// served. The real one registers each channel's token with the push API; that server is not
// rebuilt, so the tokens are kept here, in process, per channel.
package com.kwai.android.register;

import android.text.TextUtils;
import android.util.Log;

import com.kwai.android.common.bean.Channel;
import com.kwai.android.dispatcher.KwaiPush;
import com.kwai.android.dispatcher.PushConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TokenManager {

    private static final String TAG = "KwaiPushSDK";
    private static final Map<Channel, String> TOKENS = new ConcurrentHashMap<>();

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
        String host = config.getApiBuilder() != null ? config.getApiBuilder().getApiHost() : null;
        Log.i(TAG, "uploadToken " + channel + " for push API " + host);
    }

    /**
     * The channel's registered token, or null.
     */
    public static String getToken(Channel channel) {
        return TOKENS.get(channel);
    }
}
