// Stand-in for WbShareCallback of the Weibo SDK (com.sina.weibo.sdk, not on Maven Central): the
// result of a share, delivered by IWBAPI.doResultIntent.
package com.sina.weibo.sdk.share;

import com.sina.weibo.sdk.common.UiError;

public interface WbShareCallback {
    void onComplete();

    void onError(UiError error);

    void onCancel();
}
