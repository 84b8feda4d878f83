// Stand-in for IWBAPI of the Weibo SDK (com.sina.weibo.sdk, not on Maven Central), only the
// members the share plugin calls; made by WBAPIFactory.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;

public interface IWBAPI {

    void registerApp(Context context, AuthInfo authInfo);

    boolean isWBAppInstalled();

    /**
     * Hands the message to the Weibo app; the answer comes back to the activity (onActivityResult
     * or onNewIntent) and is read by doResultIntent.
     */
    void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly);

    void doResultIntent(Intent data, WbShareCallback callback);
}
