// Stand-in for the Kwai push SDK's message processor (com.kwai.android.register.Processor), not
// served: the click half, which parses a channel's payload and runs the click chain.
package com.kwai.android.register;

import android.util.Log;

import com.kwai.android.common.bean.Channel;
import com.kwai.android.common.bean.PushData;
import com.kwai.android.dispatcher.KwaiPush;
import com.kwai.android.register.core.click.ClickChain;

import org.json.JSONException;
import org.json.JSONObject;

public class Processor {

    private static final String TAG = "KwaiPushSDK";

    /**
     * A notification of this channel was clicked. The payload is the push message as JSON
     * ({"body": …, …}); text that is not a JSON object throws IllegalArgumentException, and so does
     * a click before KwaiPush.initialize.
     */
    public static void clickNotification(String payload, Channel channel) {
        if (!KwaiPush.isInitialized()) {
            throw new IllegalStateException("KwaiPush is not initialised");
        }
        PushData pushData = new PushData();
        try {
            JSONObject message = new JSONObject(payload);
            pushData.body = message.has("body") && !message.isNull("body") ? message.optString("body") : null;
        } catch (JSONException | NullPointerException e) {
            throw new IllegalArgumentException("push payload is not a JSON object: " + payload, e);
        }
        Log.i(TAG, "click " + channel + " notification");
        new ClickChain(KwaiPush.getApplication(), channel, pushData, KwaiPush.getClickInterceptors()).proceed();
    }
}
