/*
 * Runs a QQ or QQ Zone share inside a short-lived activity. shareQQ or shareQZone starts it with
 * the platform type, share info, app id and app name as intent extras. onShare relies on
 * onCreateAPI having run first, because it reads the qqApi and mShareDir set there. It then checks
 * its preconditions and sends web or picture content to shareToQQ or shareToQZone, which fill a
 * Bundle of QQ parameters and resolve the image from a resource id, an http URL or a local path.
 * Results reach ShareManager.onResult, either at once on a failed check or via qqShareListener
 * after onActivityResult forwards Tencent's reply, and each such path then calls finish().
 */
package com.teltatra.sdk.allin.plugin.share.qq;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.BitmapUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.UrlUtils;
import com.teltatra.sdk.allin.plugin.share.ShareManager;
import com.teltatra.sdk.allin.plugin.share.internal.BaseShareActivity;
import com.teltatra.sdk.allin.plugin.share.internal.DownLoader;
import com.teltatra.sdk.allin.plugin.share.internal.ShareConstants;
import com.teltatra.sdk.allin.plugin.share.internal.info.PicInfo;
import com.teltatra.sdk.allin.plugin.share.internal.info.ShareInfo;
import com.teltatra.sdk.allin.plugin.share.internal.info.WebInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

/**
 * QQ自定义分享
 */
public class QQShareActivity extends BaseShareActivity {
    private static final String TAG = "QQShareActivity";

    /**
     * Runs on the thread that creates the activity, so the delayed relaunch task is posted back to
     * the main thread.
     */
    private Handler mHandler = new Handler();
    private Tencent qqApi;
    /**
     * Every resource-based or downloaded image is written under this one fixed name, so each share
     * overwrites the previous file.
     */
    public static final String QQ_SHARE_NAME = "qq.png";
    /**
     * Joined to QQ_SHARE_NAME by plain string concatenation, so it must end with a separator:
     * "/cache/share/" gives "/cache/share/qq.png", while "/cache/share" would give
     * "/cache/shareqq.png".
     */
    public String mShareDir;
    // 回到要分享的Activity
    private Runnable mClearTopActivityTask = new Runnable() {
        @Override
        public void run() {
            // With CLEAR_TOP, the activities above an existing QQShareActivity in its task are
            // removed, bringing this one back to the front.
            Intent intent = new Intent(QQShareActivity.this, QQShareActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreateAPI(Bundle savedInstanceState) {
        // Both values come from the QQShareManager singleton, so they are null until that manager
        // has been set up; onShare reports the missing API as code 30000.
        mShareDir = QQShareManager.getInstance().getQQShareDir();
        qqApi = QQShareManager.getInstance().getQQApi();
    }

    @Override
    protected void onShare(ShareInfo shareInfo) {
        // The checks run in a fixed order: null info, missing API, then QQ not installed. Each
        // failure reports its own code and finishes without trying the later checks.
        if (shareInfo == null) {
            ShareManager.getInstance().onResult(30002, "failed to share, shareInfo cannot be null");
            finish();
            return;
        }
        if (qqApi == null) {
            ShareManager.getInstance().onResult(30000, "qq share plugin not init, please init first");
            finish();
            return;
        }
        if (!qqApi.isQQInstalled(this)) {
            ShareManager.getInstance().onResult(30003, "qq not install");
            finish();
            return;
        }
        // platform is inherited and is compared with the types that shareQQ and shareQZone put
        // under platform_type; any other value ends with code 30002.
        if (platform == ShareConstants.SharePlatform.QQ.getType()) {
            shareToQQ(shareInfo);
        } else if (platform == ShareConstants.SharePlatform.QQ_ZONE.getType()) {
            shareToQZone(shareInfo);
        } else {
            ShareManager.getInstance().onResult(30002, "failed to share, unknown share type");
            finish();
        }
    }

    private void shareToQQ(ShareInfo shareInfo) {
        final Bundle params = new Bundle();
        // req_type 1 is used for link shares and 5 for picture shares; the web and picture
        // branches both use cflag 0 here.
        if (shareInfo.isWebType()) {
            WebInfo webInfo = (WebInfo) shareInfo;
            params.putInt("req_type", 1);
            params.putInt("cflag", 0);
            params.putString("title", webInfo.getTitle());
            params.putString("targetUrl", webInfo.getActionUrl());
            params.putString("summary", webInfo.getDescription());
            // 处理图片
            String thumbUrl = webInfo.getImageUrl();
            // The image string is parsed as an integer resource id. decodeResource returns null
            // when the resource cannot be decoded, and then the link is shared with no imageUrl at
            // all.
            if (UrlUtils.isResUrl(thumbUrl)) {
                //本地资源图片
                Bitmap thumbBitmap = BitmapFactory.decodeResource(getResources(), Integer.parseInt(thumbUrl));
                if (thumbBitmap == null || thumbBitmap.isRecycled()) {
                    Flog.d(TAG, "res to bitmap is error:" + thumbUrl);
                } else {
                    // The decoded bitmap is saved as a PNG in the share directory and recycled
                    // right after, so only the file path reaches QQ.
                    File thumbFile = new File(mShareDir + QQ_SHARE_NAME);
                    BitmapUtils.bitmapToImage(thumbBitmap, thumbFile, Bitmap.CompressFormat.PNG);
                    thumbBitmap.recycle();
                    params.putString("imageUrl", mShareDir + QQ_SHARE_NAME);
                }
            } else if (UrlUtils.isHttpUrl(thumbUrl)) {
                // http url
                params.putString("imageUrl", thumbUrl);
            } else {
                // Keeps everything after the first seven characters of a string that
                // isLocalFileUrl accepts. Any other string is passed on unchanged.
                if (UrlUtils.isLocalFileUrl(thumbUrl)) {
                    params.putString("imageUrl", thumbUrl.substring(7));
                } else {
                    params.putString("imageUrl", thumbUrl);
                }
            }
            params.putString("appName", appName);
            // The activity is not finished here; it stays alive until qqShareListener receives the
            // outcome.
            qqApi.shareToQQ(QQShareActivity.this, params, qqShareListener);
        } else if (shareInfo.isPicType()) {
            final PicInfo picInfo = (PicInfo) shareInfo;
            params.putInt("req_type", 5);
            params.putInt("cflag", 0);
            //图片
            String imgPath = picInfo.getImageUrl();
            if (UrlUtils.isResUrl(imgPath)) {
                //本地资源图片
                Bitmap thumbBitmap = BitmapFactory.decodeResource(getResources(), Integer.parseInt(imgPath));
                // If decoding fails, the share still goes ahead but without imageLocalUrl or
                // appName, because both are set only inside this block.
                if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
                    File thumbFile = new File(mShareDir + QQ_SHARE_NAME);
                    BitmapUtils.bitmapToImage(thumbBitmap, thumbFile, Bitmap.CompressFormat.PNG);
                    thumbBitmap.recycle();
                    params.putString("imageLocalUrl", mShareDir + QQ_SHARE_NAME);
                    params.putString("appName", appName);
                }
                qqApi.shareToQQ(QQShareActivity.this, params, qqShareListener);
            } else if (UrlUtils.isHttpUrl(imgPath)) {
                // http url
                (new DownLoader()).loadThumbImage(imgPath, new DownLoader.DownLoaderListener() {
                    @Override
                    public void onLoadThumbSuccess(byte[] data) {
                        // Runs when the download succeeds: the bytes are written to
                        // mShareDir/qq.png and the share starts only then. params is final so this
                        // callback can keep filling it.
                        File file = BitmapUtils.byteToImage(data, mShareDir, QQ_SHARE_NAME);
                        params.putString("imageLocalUrl", file.getPath());
                        params.putString("appName", appName);
                        qqApi.shareToQQ(QQShareActivity.this, params, qqShareListener);
                    }

                    @Override
                    public void onLoadThumbFailed() {
                        // A failed download reports 30002 with the URL and finishes, so no share
                        // request is sent.
                        ShareManager.getInstance().onResult(30002, "image load fail:" + imgPath);
                        finish();
                    }
                });
            } else {
                if (UrlUtils.isLocalFileUrl(imgPath)) {
                    params.putString("imageLocalUrl", imgPath.substring(7));
                } else {
                    params.putString("imageLocalUrl", imgPath);
                }
                params.putString("appName", appName);
                qqApi.shareToQQ(QQShareActivity.this, params, qqShareListener);
            }
        } else {
            ShareManager.getInstance().onResult(30002, "unknown share type");
            finish();
        }
    }

    private void shareToQZone(ShareInfo shareInfo) {
        final Bundle params = new Bundle();
        // QZone link shares take a list of images under imageUrl, not a single string, so every
        // branch below adds to imageUrls.
        if (shareInfo.isWebType()) {
            WebInfo webInfo = (WebInfo) shareInfo;
            params.putInt("req_type", 1);
            params.putInt("cflag", 0);
            params.putString("title", webInfo.getTitle());
            params.putString("summary", webInfo.getDescription());
            params.putString("targetUrl", webInfo.getActionUrl());
            params.putString("appName", appName);
            // Sized for one entry, since each branch adds at most one path.
            ArrayList<String> imageUrls = new ArrayList<>(1);
            // 处理图片
            String thumbUrl = webInfo.getImageUrl();
            if (UrlUtils.isResUrl(thumbUrl)) {
                //本地资源图片
                Bitmap thumbBitmap = BitmapFactory.decodeResource(getResources(), Integer.parseInt(thumbUrl));
                if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
                    File thumbFile = new File(mShareDir + QQ_SHARE_NAME);
                    BitmapUtils.bitmapToImage(thumbBitmap, thumbFile, Bitmap.CompressFormat.PNG);
                    thumbBitmap.recycle();
                    // The path is added only when decoding succeeded; otherwise the list is empty.
                    imageUrls.add(mShareDir + QQ_SHARE_NAME);
                }
            } else if (UrlUtils.isHttpUrl(thumbUrl)) {
                // http url
                imageUrls.add(thumbUrl);
            } else {
                // The file is checked only to log a missing or unreadable image; its path is added
                // to the list whatever the check finds.
                File file;
                if (UrlUtils.isLocalFileUrl(thumbUrl)) {
                    file = new File(thumbUrl.substring(7));
                    imageUrls.add(thumbUrl.substring(7));
                } else {
                    file = new File(thumbUrl);
                    imageUrls.add(thumbUrl);
                }
                if (!file.exists() || !file.isFile() || !file.canRead()) {
                    Flog.d(TAG, "image file does not exist:" + thumbUrl);
                }
            }
            params.putStringArrayList("imageUrl", imageUrls);
            // Only link shares use shareToQzone. The picture branch below calls shareToQQ with
            // cflag 1.
            qqApi.shareToQzone(QQShareActivity.this, params, qqShareListener);
        } else if (shareInfo.isPicType()) {
            final PicInfo picInfo = (PicInfo) shareInfo;
            params.putInt("req_type", 5);
            // cflag is 1 here and 0 in every other branch, and it is the only picture parameter
            // that differs from shareToQQ.
            params.putInt("cflag", 1);
            String thumbUrl = picInfo.getImageUrl();
            // Resolves the image in the same three ways as the picture branch of shareToQQ, except
            // that appName is set even when decoding fails.
            if (UrlUtils.isResUrl(thumbUrl)) {
                //本地资源图片
                Bitmap thumbBitmap = BitmapFactory.decodeResource(getResources(), Integer.parseInt(thumbUrl));
                if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
                    File thumbFile = new File(mShareDir + QQ_SHARE_NAME);
                    BitmapUtils.bitmapToImage(thumbBitmap, thumbFile, Bitmap.CompressFormat.PNG);
                    thumbBitmap.recycle();
                    params.putString("imageLocalUrl", mShareDir + QQ_SHARE_NAME);
                }
                params.putString("appName", appName);
                qqApi.shareToQQ(QQShareActivity.this, params, qqShareListener);
            } else if (UrlUtils.isHttpUrl(thumbUrl)) {
                // http url
                (new DownLoader()).loadThumbImage(thumbUrl, new DownLoader.DownLoaderListener() {
                    @Override
                    public void onLoadThumbSuccess(byte[] data) {
                        File file = BitmapUtils.byteToImage(data, mShareDir, QQ_SHARE_NAME);
                        params.putString("imageLocalUrl", file.getPath());
                        params.putString("appName", appName);
                        qqApi.shareToQQ(QQShareActivity.this, params, qqShareListener);
                    }

                    @Override
                    public void onLoadThumbFailed() {
                        ShareManager.getInstance().onResult(30002, "image load fail:" + thumbUrl);
                        finish();
                    }
                });
            } else {
                File file;
                if (UrlUtils.isLocalFileUrl(thumbUrl)) {
                    file = new File(thumbUrl.substring(7));
                    params.putString("imageLocalUrl", thumbUrl.substring(7));
                } else {
                    file = new File(thumbUrl);
                    params.putString("imageLocalUrl", thumbUrl);
                }
                // Like the web branch, a missing file is only logged; the share still goes ahead
                // with that path.
                if (!file.exists() || !file.isFile() || !file.canRead()) {
                    Flog.d(TAG, "image file does not exist:" + thumbUrl);
                }
                params.putString("appName", appName);
                qqApi.shareToQQ(QQShareActivity.this, params, qqShareListener);
            }
        } else {
            ShareManager.getInstance().onResult(30002, "unknown share type");
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Waits 1000 ms, then relaunches this activity on top. onActivityResult cancels the task,
        // so the relaunch happens only when no result has arrived within that delay after the
        // activity restarts.
        mHandler.postDelayed(mClearTopActivityTask, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mHandler.removeCallbacks(mClearTopActivityTask);
        // Both accepted request codes go to the same listener; results for any other code are
        // ignored and the activity stays open.
        if (requestCode == 10103) {
            // Tencent.onActivityResultData decodes the returned data and calls one of
            // qqShareListener's methods, which reports and finishes.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        } else if (requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        }
    }

    /**
     * Every callback reports exactly one result and then calls finish(). Completion is code 1,
     * cancel is 30001, and warnings and errors are 30002.
     */
    private IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            ShareManager.getInstance().onResult(30001, "分享取消");
            finish();
        }

        @Override
        public void onWarning(int i) {
            // The warning number is appended straight to the text, so code 7 gives the message
            // "warn7".
            ShareManager.getInstance().onResult(30002, "warn" + i);
            finish();
        }

        @Override
        public void onComplete(Object o) {
            ShareManager.getInstance().onResult(1, "finish");
            finish();
        }

        @Override
        public void onError(UiError uiError) {
            ShareManager.getInstance().onResult(30002, "fail" + uiError.errorMessage);
            finish();
        }
    };

    /**
     * 分享到qq
     *
     * @param context  上下文
     * @param shareInfo 分享信息
     * @param appId    分享appID
     */
    public static void shareQQ(Context context, ShareInfo shareInfo, String appId) {
        // With no activity to start, the failure is reported directly; the message includes
        // shareInfo, which shows which of the two inputs was null.
        if (shareInfo == null || context == null) {
            ShareManager.getInstance().onResult(30002, "context or shareInfo cannot be null, shareInfo = " +
                    shareInfo);
            return;
        }
        // shareInfo is put into the intent as an extra, so it must be a type an Intent can carry.
        // The receiving activity reads it back under share_info.
        Intent intent = new Intent(context, QQShareActivity.class);
        intent.putExtra("platform_type", ShareConstants.SharePlatform.QQ.getType());
        intent.putExtra("share_info", shareInfo);
        intent.putExtra("app_id", appId);
        // The host app's label, read from the package manager and turned into a String, becomes
        // appName, which the share methods copy into their params.
        intent.putExtra("app_name", String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        context.startActivity(intent);
    }

    /**
     * 分享到qq空间
     *
     * @param context  上下文
     * @param shareInfo 分享信息
     * @param appId    分享appID
     */
    public static void shareQZone(Context context, ShareInfo shareInfo, String appId) {
        if (shareInfo == null || context == null) {
            ShareManager.getInstance().onResult(30002, "context or shareInfo cannot be null, shareInfo = " + shareInfo);
            return;
        }
        // Differs from shareQQ only in the platform type, which makes onShare choose shareToQZone.
        Intent intent = new Intent(context, QQShareActivity.class);
        intent.putExtra("platform_type", ShareConstants.SharePlatform.QQ_ZONE.getType());
        intent.putExtra("share_info", shareInfo);
        intent.putExtra("app_id", appId);
        intent.putExtra("app_name", String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        context.startActivity(intent);
    }
}
