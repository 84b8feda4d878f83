// Stand-in for XhsShareCallback of the Xiaohongshu share SDK (com.xingin.xhssharesdk, a local AAR,
// not on Maven Central): the result of each note shared, by session id.
package com.xingin.xhssharesdk.callback;

public interface XhsShareCallback {
    void onSuccess(String sessionId);

    void onError(String sessionId, int code, String msg, Throwable e);
}
