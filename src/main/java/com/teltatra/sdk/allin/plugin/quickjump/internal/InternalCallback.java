package com.teltatra.sdk.allin.plugin.quickjump.internal;

/**
 * Outcome of one step inside the quick-jump plugin, such as a dispatched jump.
 */
public interface InternalCallback<T> {
    void onSuccess(T data);

    void onFailure(int code, String message);
}
