// Stand-in for the Kwai push SDK's event log (com.kwai.android.pushlog.PushLogger), not served:
// the real one uploads these events to the maker's log service; this one writes them to logcat.
package com.kwai.android.pushlog;

import android.util.Log;

import com.kwai.android.common.bean.Channel;

import kotlin.Pair;

public class PushLogger {

    private static final String TAG = "KwaiPushLog";
    private static final InternalEvent INTERNAL_EVENT = new InternalEvent();
    private static final ActionEvent ACTION_EVENT = new ActionEvent();

    public static InternalEvent getInternalEvent() {
        return INTERNAL_EVENT;
    }

    public static ActionEvent getActionEvent() {
        return ACTION_EVENT;
    }

    /**
     * The SDK's own state: info and errors, by tag.
     */
    public static class InternalEvent {

        public void logSdkInternalInfo(String tag, String msg) {
            Log.i(TAG, tag + ": " + msg);
        }

        @SafeVarargs
        public final void logSdkInternalError(String tag, String msg, Throwable throwable, Pair<String, String>... extras) {
            StringBuilder text = new StringBuilder(tag).append(": ").append(msg);
            if (extras != null) {
                for (Pair<String, String> extra : extras) {
                    text.append(", ").append(extra.getFirst()).append('=').append(extra.getSecond());
                }
            }
            Log.e(TAG, text.toString(), throwable);
        }
    }

    /**
     * What happened to pushes.
     */
    public static class ActionEvent {

        public void onParseDataMsgFailed(String payload, Throwable throwable, Channel channel) {
            Log.e(TAG, "parse push data failed, channel " + channel + ", payload " + payload, throwable);
        }
    }
}
