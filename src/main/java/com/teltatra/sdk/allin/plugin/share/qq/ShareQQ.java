/*
 * QQ friends and QZone sharing through one class, told apart by the SharePlatform given at
 * construction. init reads qq_app_id from the plugin's combine params and has QQShareManager
 * create the shared SDK instance. share hands the info and app id to QQShareActivity's QQ or QZone
 * entry. isSupportPlatform needs that instance and an installed QQ app, and the app-start hooks
 * and invoke do nothing.
 */
package com.teltatra.sdk.allin.plugin.share.qq;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.plugin.share.ShareManager;
import com.teltatra.sdk.allin.plugin.share.internal.ShareConstants;
import com.teltatra.sdk.allin.plugin.share.internal.info.ShareInfo;
import com.teltatra.sdk.allin.plugin.share.internal.platform.AppLifecycleShare;
import com.tencent.tauth.Tencent;

import java.util.Map;

import org.json.JSONObject;

/**
 * QQ friends or QZone, one instance each. Init makes the QQ SDK instance from combine param
 * "qq_app_id"; a share goes to QQShareActivity, which checks the SDK and the QQ app and reports
 * the result.
 */
public class ShareQQ implements AppLifecycleShare {

    private static final String TAG = "ShareQQ";

    private final ShareConstants.SharePlatform mPlatform;

    /**
     * @param platform QQ or QQ_ZONE
     */
    public ShareQQ(ShareConstants.SharePlatform platform) {
        mPlatform = platform;
    }

    @Override
    public void attachBaseContext(Context base, Map<String, Object> params) {
    }

    @Override
    public void onAppCreate(Context context, Map<String, Object> params) {
    }

    @Override
    public void init(Context context) {
        // QQ and QZone share one SDK instance.
        if (QQShareManager.getInstance().getQQApi() != null) {
            // The second of the two instances to init finds the instance made by the first and
            // stops here.
            return;
        }
        String appId = getAppId();
        // A missing key reads as "" from optString, and "none" in any case is treated as unset
        // too; then no SDK instance is made and isSupportPlatform stays false.
        if (TextUtils.isEmpty(appId) || appId.equalsIgnoreCase("none")) {
            Flog.e(TAG, "init failed, qq_app_id is empty");
            return;
        }
        QQShareManager.getInstance().init(context, appId);
    }

    private String getAppId() {
        if (ShareManager.getInstance().getInitConfig() == null) {
            return null;
        }
        JSONObject combineParams = ShareManager.getInstance().getInitConfig().getCombineParams();
        return combineParams == null ? null : combineParams.optString("qq_app_id");
    }

    @Override
    public int getPlatformType() {
        return mPlatform.getType();
    }

    @Override
    public void share(Context context, ShareInfo shareInfo, Map<String, Object> params) {
        // Any platform other than QQ_ZONE goes to the QQ friends entry.
        if (mPlatform == ShareConstants.SharePlatform.QQ_ZONE) {
            QQShareActivity.shareQZone(context, shareInfo, getAppId());
        } else {
            QQShareActivity.shareQQ(context, shareInfo, getAppId());
        }
    }

    @Override
    public boolean isSupportPlatform(Context context, Map<String, Object> params) {
        Tencent api = QQShareManager.getInstance().getQQApi();
        // Checked in this order, so QQ installation is only asked about once the SDK exists and a
        // context is given.
        return api != null && context != null && api.isQQInstalled(context);
    }

    @Override
    public Object invoke(String name, Object... args) {
        return null;
    }
}
