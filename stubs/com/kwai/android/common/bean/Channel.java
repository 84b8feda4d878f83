// Stand-in for the Kwai push SDK's push channel enum (com.kwai.android.common.bean.Channel), not
// served: only the channel the app's code names.
package com.kwai.android.common.bean;

/**
 * A push channel: the vendor service a push or token came through.
 */
public enum Channel {
    XIAOMI
}
