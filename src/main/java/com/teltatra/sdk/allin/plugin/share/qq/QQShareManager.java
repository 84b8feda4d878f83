package com.teltatra.sdk.allin.plugin.share.qq;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.tencent.tauth.Tencent;

import java.io.File;

/**
 * Holds the QQ Open SDK instance made at init with the QQ app id, and the folder where images for
 * QQ are written.
 */
public class QQShareManager {

    private static final String TAG = "QQShareManager";

    private Tencent mTencent;

    private String mShareDir = "";

    private static class Holder {
        private static final QQShareManager INS = new QQShareManager();
    }

    private QQShareManager() {
    }

    public static QQShareManager getInstance() {
        return Holder.INS;
    }

    public void init(Context context, String appId) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mTencent = Tencent.createInstance(appId, app);
        // The app-specific cache on external storage when there is one, so QQ can read the image.
        File base = app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir();
        File dir = new File(base, "allin_share");
        if (!dir.exists() && !dir.mkdirs()) {
            Flog.e(TAG, "cannot create share dir " + dir);
        }
        mShareDir = dir.getAbsolutePath() + File.separator;
        Flog.d(TAG, "qq share init, appId: " + appId + ", api: " + (mTencent != null) + ", dir: " + mShareDir);
    }

    /**
     * The folder for QQ's images, ending with a separator; "" before init.
     */
    public String getQQShareDir() {
        return mShareDir;
    }

    /**
     * Null until init has made the SDK instance.
     */
    public Tencent getQQApi() {
        return mTencent;
    }
}
