// Stand-in for the Kwai push SDK's ActivityChannelProvider, not served.
package com.kwai.android.common.bean;

/**
 * Implemented by a vendor's click activity: the channel its clicks come from.
 */
public interface ActivityChannelProvider {

    Channel getChannel();
}
