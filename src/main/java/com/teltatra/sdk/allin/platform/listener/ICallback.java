package com.teltatra.sdk.allin.platform.listener;

/**
 * The answer of one platform step (product list, order, order check): a result or an error code
 * with its message.
 */
public interface ICallback<T> {

    void onSuccess(T result);

    void onError(int code, String msg);
}
