/*
 * Registry of the share platforms, built once in a lazily created singleton and keyed by each
 * platform's type. The lifecycle methods walk the platforms in registration order and forward only
 * to those implementing AppLifecycleShare. attachBaseContext and onAppCreate follow the app's
 * start, and init follows the plugin's init. getPlatform looks one up by type and returns null for
 * an unknown type.
 */
package com.teltatra.sdk.allin.plugin.share.internal.platform;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.plugin.share.internal.ShareConstants;
import com.teltatra.sdk.allin.plugin.share.qq.ShareQQ;
import com.teltatra.sdk.allin.plugin.share.weibo.ShareWeibo;
import com.teltatra.sdk.allin.plugin.share.xhs.ShareXhs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the share platforms by type (QQ, QZone, Weibo, Xiaohongshu) and passes the app's start and
 * the plugin's init on to them.
 */
public class SharePlatformManager {

    private static final String TAG = "SharePlatformManager";

    /**
     * LinkedHashMap keeps insertion order, so the forwarding loops run QQ, QZone, Weibo, then
     * Xiaohongshu.
     */
    private final Map<Integer, IShare> mPlatforms = new LinkedHashMap<>();

    private static class Holder {
        private static final SharePlatformManager INS = new SharePlatformManager();
    }

    private SharePlatformManager() {
        // Two ShareQQ instances, one per type, share one QQ SDK instance, so only the first one's
        // init creates it.
        register(new ShareQQ(ShareConstants.SharePlatform.QQ));
        register(new ShareQQ(ShareConstants.SharePlatform.QQ_ZONE));
        register(new ShareWeibo());
        register(new ShareXhs());
    }

    public static SharePlatformManager ins() {
        return Holder.INS;
    }

    private void register(IShare share) {
        // Keyed by type, so a second platform with the same type would replace the first.
        mPlatforms.put(share.getPlatformType(), share);
    }

    public void attachBaseContext(Context context, Map<String, Object> params) {
        for (IShare share : mPlatforms.values()) {
            if (share instanceof AppLifecycleShare) {
                ((AppLifecycleShare) share).attachBaseContext(context, params);
            }
        }
    }

    public void onAppCreate(Context context, Map<String, Object> params) {
        for (IShare share : mPlatforms.values()) {
            if (share instanceof AppLifecycleShare) {
                ((AppLifecycleShare) share).onAppCreate(context, params);
            }
        }
    }

    public void init(Context context) {
        for (IShare share : mPlatforms.values()) {
            if (share instanceof AppLifecycleShare) {
                Flog.d(TAG, "init share platform " + ShareConstants.SharePlatform.searchByType(share.getPlatformType()));
                ((AppLifecycleShare) share).init(context);
            }
        }
    }

    /**
     * The platform of this type, null when there is none.
     */
    public IShare getPlatform(int type) {
        return mPlatforms.get(type);
    }
}
