// Stand-in for IUiListener of the QQ Open SDK (com.tencent.tauth, not on Maven Central): the
// listener of a share's result.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
