// Stand-in for the Kwai push SDK's PushData, not served: the one field the app reads.
package com.kwai.android.common.bean;

/**
 * One push message, as parsed from a channel's payload.
 */
public class PushData {

    /**
     * The message's content for the app (the payload's "body"); null when it has none.
     */
    public String body;
}
