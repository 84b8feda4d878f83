// Stand-in for XhsShareRegisterCallback of the Xiaohongshu share SDK (com.xingin.xhssharesdk, a
// local AAR, not on Maven Central): the result of registerApp.
package com.xingin.xhssharesdk.callback;

public interface XhsShareRegisterCallback {
    void onSuccess();

    void onError(int code, String msg, Exception e);
}
