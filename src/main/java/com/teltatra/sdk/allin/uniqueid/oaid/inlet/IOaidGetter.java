package com.teltatra.sdk.allin.uniqueid.oaid.inlet;

/**
 * Answer of one id provider: the id, or why none could be read.
 */
public interface IOaidGetter {
    void onOaidGetSuccess(String oaid);

    void onOaidGetFailed(String err);
}
