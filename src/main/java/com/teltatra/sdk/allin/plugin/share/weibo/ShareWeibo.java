/*
 * Weibo sharing: init reads weibo_app_key and weibo_redirect_url from the plugin's combine params
 * and stores them in WeiboShareManager. share gates on the Weibo app and that key before opening
 * WeiboShareActivity. Failures found here are reported at once through ShareManager.onResult, and
 * the app-start hooks and invoke do nothing.
 */
package com.teltatra.sdk.allin.plugin.share.weibo;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.plugin.share.ShareManager;
import com.teltatra.sdk.allin.plugin.share.internal.ShareConstants;
import com.teltatra.sdk.allin.plugin.share.internal.info.ShareInfo;
import com.teltatra.sdk.allin.plugin.share.internal.platform.AppLifecycleShare;

import java.util.Map;

import org.json.JSONObject;

/**
 * Weibo. Init takes combine params "weibo_app_key" (and "weibo_redirect_url"); a share checks the
 * Weibo app (30003) and the key (30005), then goes to WeiboShareActivity, which reports the result.
 */
public class ShareWeibo implements AppLifecycleShare {

    private static final String TAG = "ShareWeibo";

    @Override
    public void attachBaseContext(Context base, Map<String, Object> params) {
    }

    @Override
    public void onAppCreate(Context context, Map<String, Object> params) {
    }

    @Override
    public void init(Context context) {
        JSONObject combineParams = getCombineParams();
        String appKey = combineParams == null ? null : combineParams.optString("weibo_app_key");
        // This also stops when there are no combine params, since appKey is then null, so the
        // optString below always has an object; "none" in any case counts as no key.
        if (TextUtils.isEmpty(appKey) || appKey.equalsIgnoreCase("none")) {
            Flog.e(TAG, "init failed, weibo_app_key is empty");
            return;
        }
        // An empty redirect URL makes WeiboShareManager fall back to Weibo's default callback
        // page.
        WeiboShareManager.getInstance().init(appKey, combineParams.optString("weibo_redirect_url"));
    }

    private JSONObject getCombineParams() {
        if (ShareManager.getInstance().getInitConfig() == null) {
            return null;
        }
        return ShareManager.getInstance().getInitConfig().getCombineParams();
    }

    @Override
    public int getPlatformType() {
        return ShareConstants.SharePlatform.WEIBO.getType();
    }

    @Override
    public void share(Context context, ShareInfo shareInfo, Map<String, Object> params) {
        // The app is checked before the key, so with neither present the result is 30003, not
        // 30005.
        if (!WeiboShareManager.getInstance().isWeiboInstalled(context)) {
            ShareManager.getInstance().onResult(30003, "weibo not install");
            return;
        }
        if (!WeiboShareManager.getInstance().isInit()) {
            ShareManager.getInstance().onResult(30005, "appKey is empty");
            return;
        }
        WeiboShareActivity.share(context, shareInfo);
    }

    @Override
    public boolean isSupportPlatform(Context context, Map<String, Object> params) {
        // The key check comes first, so without init no Weibo API object is made just to ask about
        // installation.
        return WeiboShareManager.getInstance().isInit() && WeiboShareManager.getInstance().isWeiboInstalled(context);
    }

    @Override
    public Object invoke(String name, Object... args) {
        return null;
    }
}
