/*
 * Turns a ShareInfo into a Weibo multi-message, hands it to the Weibo API and reports the outcome
 * through ShareManager.onResult before finishing. The static share method starts the activity with
 * the platform type and share info as extras. onShare builds the message on a worker thread,
 * branching to shareWeb or sharePic. Each of those attaches image data from an http URL, a
 * resource id or a local file path, then calls toShare, which shrinks oversized image bytes before
 * shareMessage. Results come back through doResultIntent into the WbShareCallback methods, which
 * map to codes 1, 30001 and 30000; errorMsg carries failure detail from the image paths to
 * onWbShareFail.
 */
package com.teltatra.sdk.allin.plugin.share.weibo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.BitmapUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.UrlUtils;
import com.teltatra.sdk.allin.plugin.share.ShareManager;
import com.teltatra.sdk.allin.plugin.share.internal.BaseShareActivity;
import com.teltatra.sdk.allin.plugin.share.internal.DownLoader;
import com.teltatra.sdk.allin.plugin.share.internal.ShareConstants;
import com.teltatra.sdk.allin.plugin.share.internal.info.PicInfo;
import com.teltatra.sdk.allin.plugin.share.internal.info.ShareInfo;
import com.teltatra.sdk.allin.plugin.share.internal.info.WebInfo;
import com.teltatra.sdk.allin.plugin.share.utils.ShareUtils;

import java.io.File;
import java.util.UUID;

public class WeiboShareActivity extends BaseShareActivity implements WbShareCallback {

    private final static String TAG = "WeiboShareActivity";
    /**
     * Detail appended to the failure message in onWbShareFail. It is reset at the start of each
     * onShare and written by the image-loading failure paths, which can run on the worker thread.
     */
    private String errorMsg = "";

    @Override
    protected void onCreateAPI(Bundle savedInstanceState) {
        // The current intent is handed to the Weibo API as a share result only when the activity
        // is restored from saved state; on a first launch it is left alone.
        if (savedInstanceState != null && getWBApi() != null) {
            getWBApi().doResultIntent(getIntent(), this);
        }
    }

    /**
     * Looked up from WeiboShareManager on every call rather than cached, and may be null, so each
     * caller checks it before use.
     */
    private IWBAPI getWBApi() {
        return WeiboShareManager.getInstance().getWeiboApi(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getWBApi() != null) {
            getWBApi().doResultIntent(data, this);
        }
    }

    @Override
    protected void onShare(final ShareInfo shareInfo) {
        // A null share info is reported as 30002 and nothing is built.
        if (shareInfo == null) {
            ShareManager.getInstance().onResult(30002,
                    "failed to share, shareInfo cannot be null");
            return;
        }
        //1.清空上次数据
        this.errorMsg = "";
        Flog.d(TAG,"activity create");
        //接下来都是子线程操作的
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();
                if (shareInfo.isWebType()) {
                    shareWeb(shareInfo, weiboMultiMessage);
                } else if (shareInfo.isPicType()) {
                    sharePic(shareInfo, weiboMultiMessage);
                } else {
                    // Share info that is neither web nor picture type is reported as 30002.
                    ShareManager.getInstance().onResult(30002,
                            "failed to share, unknown share type");
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (getWBApi() != null) {
            getWBApi().doResultIntent(intent, this);
        }
    }

    /**
     * Success is reported as code 1 with "success", then the activity closes.
     */
    public void onWbShareSuccess() {
        ShareManager.getInstance().onResult(1, "success");
        finish();
    }

    public void onWbShareCancel() {
        ShareManager.getInstance().onResult(30001, "分享取消");
        finish();
    }

    public void onWbShareFail() {
        // errorMsg stays empty when the failure comes from the Weibo API through onError, giving
        // just "fail:".
        ShareManager.getInstance().onResult(30000, "fail:" + this.errorMsg);
        finish();
    }

    //分享网页
    private void shareWeb(ShareInfo shareInfo, final WeiboMultiMessage weiboMultiMessage) {
        // The cast relies on isWebType being true only for WebInfo instances.
        final WebInfo webInfo = (WebInfo) shareInfo;
        //设置分享参数
        final WebpageObject webpageObject = new WebpageObject();
        // Each webpage object gets a fresh random identifier.
        webpageObject.identify = UUID.randomUUID().toString();
        webpageObject.title = webInfo.getTitle();
        webpageObject.description = webInfo.getDescription();
        webpageObject.actionUrl = webInfo.getActionUrl();
        //2.2 设置缩略图。
        weiboMultiMessage.mediaObject = webpageObject;
        final String imageUrl = webInfo.getImageUrl();
        // The image URL picks one of three sources: http download, numeric resource id, or a local
        // file path with or without a file scheme.
        if (UrlUtils.isHttpUrl(imageUrl)) {
            DownLoader downLoader = new DownLoader();
            downLoader.loadThumbImage(imageUrl, new DownLoader.DownLoaderListener() {
                @Override
                public void onLoadThumbSuccess(byte[] imageData) {
                    // The thumbnail is scaled with 100, 100, while the full downloaded bytes
                    // become the image object. If the download fails, the page is still shared
                    // without an image.
                    webpageObject.thumbData = BitmapUtils.zoomBytes(imageData, 100, 100);
                    weiboMultiMessage.imageObject = getImageObj(BitmapUtils.bytes2Bitmap(imageData));
                    toShare(weiboMultiMessage);
                }

                @Override
                public void onLoadThumbFailed() {
                    toShare(weiboMultiMessage);
                }
            });
        } else if (UrlUtils.isResUrl(webInfo.getImageUrl())) {
            try {
                // For a resource URL the string itself is the resource id, parsed as a decimal
                // int.
                int imageId = Integer.parseInt(imageUrl);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageId);
                if (bitmap != null && !bitmap.isRecycled()) {
                    //赋值给二进制图片数据
                    weiboMultiMessage.imageObject = getImageObj(bitmap);
                    // The bitmap is recycled once the image object has been built from it. This
                    // branch sets no thumbData, only imageObject.
                    bitmap.recycle();
                }
                toShare(weiboMultiMessage);
            } catch (OutOfMemoryError e) {
                onOOMErrorOccurred(e);
            }

        } else {
            String localImagePath = imageUrl;
            if (UrlUtils.isLocalFileUrl(imageUrl)) {
                localImagePath = imageUrl.substring(7);
            }
            File file = new File(localImagePath);
            if (file.exists() && file.isFile() && file.canRead()) {
                // The same decoded bitmap feeds both thumbData and the image object. A missing or
                // unreadable file still shares the page with no image.
                Bitmap bitmap = ShareUtils.decodeStreamSafely(localImagePath, 100, 100);
                if (bitmap != null && !bitmap.isRecycled()) {
                    webpageObject.thumbData = BitmapUtils.bitmap2Bytes(bitmap);
                    //赋值给二进制图片数据
                    weiboMultiMessage.imageObject = getImageObj(bitmap);
                }
            }
            toShare(weiboMultiMessage);
        }
    }

    //分享图片
    private void sharePic(ShareInfo shareInfo, final WeiboMultiMessage weiboMultiMessage) {
        // The cast relies on isPicType being true only for PicInfo instances.
        final PicInfo picInfo = (PicInfo) shareInfo;
        //2.1 初始化微博的分享消息
        TextObject textObject = new TextObject();
        // The content becomes the post text alongside the image.
        textObject.text = picInfo.getContent();
        weiboMultiMessage.textObject = textObject;
        final ImageObject imageObject = new ImageObject();
        final String imageUrl = picInfo.getImageUrl();
        if (UrlUtils.isHttpUrl(imageUrl)) {
            //原图是网图
            DownLoader downLoader = new DownLoader();
            downLoader.loadThumbImage(imageUrl, new DownLoader.DownLoaderListener() {
                @Override
                public void onLoadThumbSuccess(byte[] imageData) {
                    imageObject.imageData = imageData;
                    weiboMultiMessage.imageObject = imageObject;
                    toShare(weiboMultiMessage);
                }

                @Override
                public void onLoadThumbFailed() {
                    // Unlike shareWeb, a failed download here fails the whole share, and the URL
                    // goes into the message.
                    errorMsg = "image load fail:" + imageUrl;
                    onWbShareFail();
                }
            });
        } else if (UrlUtils.isResUrl(imageUrl)) {
            try {
                int imageId = Integer.parseInt(imageUrl);
                // The decoded resource bitmap goes straight into the image object; only
                // OutOfMemoryError is handled here.
                imageObject.setImageData(BitmapFactory.decodeResource(getResources(), imageId));
                weiboMultiMessage.imageObject = imageObject;
                toShare(weiboMultiMessage);
            } catch (OutOfMemoryError e) {
                onOOMErrorOccurred(e);
            }
        } else {
            try {
                // A file scheme prefix is stripped here, as in shareWeb.
                String localImagePath = imageUrl;
                if (UrlUtils.isLocalFileUrl(imageUrl)) {
                    localImagePath = imageUrl.substring(7);
                }
                File file = new File(localImagePath);
                if (file.exists() && file.isFile() && file.canRead()) {
                    Bitmap bitmap = ShareUtils.decodeBitmapSafely(localImagePath);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        //赋值给二进制图片数据
                        imageObject.setImageData(bitmap);
                    }
                }
                // The image object is attached even when the file was missing or could not be
                // decoded, with no data assigned here.
                weiboMultiMessage.imageObject = imageObject;
                toShare(weiboMultiMessage);
            } catch (Exception e) {
                Flog.e("WBShare", "sharePic error:" + e.getMessage());
                // Any exception while reading the file becomes the failure detail, together with
                // the URL.
                errorMsg = "image decode fail url:" + imageUrl + ", exception = " + e.getMessage();
                onWbShareFail();
            }
        }
    }

    /**
     * Shared by the resource branches of both share types; the message asks the caller to lower
     * the picture resolution.
     */
    private void onOOMErrorOccurred(OutOfMemoryError e) {
        Flog.e("WBShare", "sharePic OutOfMemoryError: " + e.getMessage());
        errorMsg = "OutOfMemoryError occured, please reduce the resolution of picture";
        onWbShareFail();
    }

    private ImageObject getImageObj(Bitmap bitmap) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageData(bitmap);
        return imageObject;
    }

    // 图片数据超过此大小时先压缩再分享
    public static final int MAX_BITMAP_SIZE = 100 * 1024 * 3;

    /**
     * Only imageData is checked; thumbData is passed on as built. For example, 500000 bytes
     * exceeds 307200, so the bytes are decoded to a bitmap and re-encoded by scaleToSize as JPEG
     * at quality 85 with the same limit; 300000 bytes goes through unchanged.
     */
    private void toShare(WeiboMultiMessage weiboMultiMessage) {
        if (null != weiboMultiMessage.imageObject) {
            if (null != weiboMultiMessage.imageObject.imageData
                    && weiboMultiMessage.imageObject.imageData.length > MAX_BITMAP_SIZE) {
                Flog.d(TAG, "over limits, imageData.length = "
                        + weiboMultiMessage.imageObject.imageData.length
                        + ", compressing...");
                Bitmap bitmap = BitmapUtils.bytes2Bitmap(weiboMultiMessage.imageObject.imageData);
                weiboMultiMessage.imageObject.imageData =
                        ShareUtils.scaleToSize(bitmap, Bitmap.CompressFormat.JPEG,
                                85, MAX_BITMAP_SIZE);
                Flog.d(TAG, "after compress, imageData.length = " +
                        weiboMultiMessage.imageObject.imageData.length);
            }
        }
        if (getWBApi() != null) {
            getWBApi().shareMessage(this, weiboMultiMessage, false);
        }
    }

    /**
     * Launch entry point. A null context or share info reports 30002 without starting anything;
     * otherwise the Weibo platform type and the share info travel as the "platform_type" and
     * "share_info" extras.
     */
    public static void share(Context context, ShareInfo shareInfo) {
        if (shareInfo == null || context == null) {
            ShareManager.getInstance().onResult(30002,
                    "failed to share, context or shareInfo cannot be null" +
                            ", shareInfo: " + shareInfo);
            return;
        }
        Intent intent = new Intent(context, WeiboShareActivity.class);
        intent.putExtra("platform_type",
                ShareConstants.SharePlatform.WEIBO.getType());
        intent.putExtra("share_info", shareInfo);
        context.startActivity(intent);
    }

    /**
     * The three WbShareCallback methods map onto the success, failure and cancel handlers above.
     */
    @Override
    public void onComplete() {
        onWbShareSuccess();
    }

    @Override
    public void onError(UiError uiError) {
        onWbShareFail();
    }

    @Override
    public void onCancel() {
        onWbShareCancel();
    }
}
