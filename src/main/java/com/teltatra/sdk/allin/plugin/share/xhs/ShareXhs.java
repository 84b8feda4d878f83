/*
 * Plugs the XHS share platform into AppLifecycleShare. init reads "xhs_app_key" from
 * ShareManager's combined init config and registers it with XhsShareManager when it is valid.
 * share runs its checks in order: installed (30003), supported version (30004), valid key (30005),
 * then non-null MediaInfo (30002). Only then does it delegate to XhsShareManager.share. The
 * lifecycle hooks and invoke do nothing.
 */
package com.teltatra.sdk.allin.plugin.share.xhs;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.plugin.share.ShareManager;
import com.teltatra.sdk.allin.plugin.share.internal.ShareConstants;
import com.teltatra.sdk.allin.plugin.share.internal.info.MediaInfo;
import com.teltatra.sdk.allin.plugin.share.internal.info.ShareInfo;
import com.teltatra.sdk.allin.plugin.share.internal.platform.AppLifecycleShare;
import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.model.other.VersionCheckResult;

import java.util.Map;

import org.json.JSONObject;

public class ShareXhs implements AppLifecycleShare {
    private final static String TAG = "ShareXhs";

    @Override
    public void onAppCreate(Context context, Map<String, Object> params) {

    }

    @Override
    public void attachBaseContext(Context base, Map<String, Object> params) {

    }

    @Override
    public void init(Context context) {
        // The key is read here and read again from the config inside isValidParams.
        String appKey = getAppKey();
        if (isValidParams()) {
            XhsShareManager.getInstance().init(context, appKey);
        } else {
            Flog.e(TAG, "init failed, xhsAppKey is empty");
        }
    }

    private boolean isValidParams() {
        // A key is valid when it is non-empty and is not "none" in any letter case.
        String appKey = getAppKey();
        return !TextUtils.isEmpty(appKey)
                && !appKey.equalsIgnoreCase("none");
    }

    private String getAppKey() {
        // With no combined params the key is null, which isValidParams treats as invalid.
        // optString returns an empty string for an absent key.
        JSONObject jsonObject = ShareManager.getInstance().getInitConfig().getCombineParams();
        String appKey = null;
        if (jsonObject != null) {
            appKey = jsonObject.optString("xhs_app_key");
        }
        return appKey;
    }

    @Override
    public int getPlatformType() {
        return ShareConstants.SharePlatform.XHS.getType();
    }

    @Override
    public void share(Context context, ShareInfo shareInfo, Map<String, Object> params) {
        if (!XhsShareSdkTools.isXhsInstalled(context)) {
            onResult(30003, "app not install");
            return;
        }

        if (!isSupportPlatform(context, params)) {
            onResult(30004, "app version not support");
            return;
        }

        if (!isValidParams()) {
            // The key error goes to ShareManager directly. The other errors go through
            // XhsShareManager.onResult, which forwards to the same place.
            ShareManager.getInstance().onResult(30005, "appKey is empty");
            return;
        }

        if (shareInfo == null) {
            onResult(30002, "failed to share, unknown shareType or params is null");
            return;
        }

        // Only MediaInfo carries the media list that XhsShareManager needs.
        if (!(shareInfo instanceof MediaInfo)) {
            onResult(30002, "please check if param mediaList is passing");
            return;
        }

        MediaInfo mediaInfo = (MediaInfo) shareInfo;
        XhsShareManager.getInstance().share(context, mediaInfo);
    }

    @Override
    public boolean isSupportPlatform(Context context, Map<String, Object> params) {
        String appKey = getAppKey();
        boolean isSupport = false;
        VersionCheckResult versionCheckResult = XhsShareSdkTools.isSupportShareNote(context);
        // Support needs a non-empty key, the app installed and a version check code of 0. A key of
        // "none" passes this check and is rejected later by isValidParams.
        if (!TextUtils.isEmpty(appKey)
                && XhsShareSdkTools.isXhsInstalled(context)
                && versionCheckResult.checkResultCode == 0) {
            isSupport = true;
        }
        return isSupport;
    }

    @Override
    public Object invoke(String name, Object... args) {
        return null;
    }

    private void onResult(int code, String msg) {
        XhsShareManager.getInstance().onResult(code, msg);
    }
}
