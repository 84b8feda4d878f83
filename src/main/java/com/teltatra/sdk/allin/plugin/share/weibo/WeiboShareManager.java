package com.teltatra.sdk.allin.plugin.share.weibo;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.lang.ref.WeakReference;

/**
 * Holds the Weibo app key set at init and makes the Weibo SDK's API for the share activity (one
 * per activity, registered with the key).
 */
public class WeiboShareManager {

    private static final String TAG = "WeiboShareManager";

    /**
     * Weibo's default callback page, for apps that set none.
     */
    private static final String DEFAULT_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

    private static final String SCOPE = "";

    private String mAppKey;

    private String mRedirectUrl;

    private WeakReference<Activity> mApiActivity;

    private IWBAPI mApi;

    private static class Holder {
        private static final WeiboShareManager INS = new WeiboShareManager();
    }

    private WeiboShareManager() {
    }

    public static WeiboShareManager getInstance() {
        return Holder.INS;
    }

    public void init(String appKey, String redirectUrl) {
        mAppKey = appKey;
        mRedirectUrl = TextUtils.isEmpty(redirectUrl) ? DEFAULT_REDIRECT_URL : redirectUrl;
        Flog.d(TAG, "weibo share init, appKey: " + appKey + ", redirectUrl: " + mRedirectUrl);
    }

    public boolean isInit() {
        return !TextUtils.isEmpty(mAppKey);
    }

    public boolean isWeiboInstalled(Context context) {
        return context != null && WBAPIFactory.createWBAPI(context).isWBAppInstalled();
    }

    /**
     * The API for this activity, made and registered on the first call; null before init.
     */
    public synchronized IWBAPI getWeiboApi(Activity activity) {
        if (!isInit() || activity == null) {
            return null;
        }
        if (mApi != null && mApiActivity != null && mApiActivity.get() == activity) {
            return mApi;
        }
        IWBAPI api = WBAPIFactory.createWBAPI(activity);
        api.registerApp(activity, new AuthInfo(activity, mAppKey, mRedirectUrl, SCOPE));
        mApi = api;
        mApiActivity = new WeakReference<>(activity);
        return api;
    }
}
