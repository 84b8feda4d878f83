package com.teltatra.sdk.allin.plugin.share.internal;

/**
 * Receives the result of one share: code 1 success, 30000 failed or no such platform, 30001
 * cancelled, 30002 bad input, 30003 app not installed, 30004 app version not supported, 30005
 * app key missing.
 */
public interface AllInShareListener {
    void onResult(int code, String msg);
}
