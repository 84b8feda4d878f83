/*
 * Singleton wrapper around the XHS share SDK. init registers the app key with a global config and
 * installs one share callback that maps SDK results to ShareManager codes. share sends picture
 * notes to shareImage and video notes to shareVideo. Both build SDK resource beans from each URL
 * and call shareNote. The outcome reaches ShareManager only through the callback set in init;
 * shareNote's session id is just logged.
 */
package com.teltatra.sdk.allin.plugin.share.xhs;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.UrlUtils;
import com.teltatra.sdk.allin.plugin.share.ShareManager;
import com.teltatra.sdk.allin.plugin.share.internal.info.MediaInfo;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.core.XhsShareSdk;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;
import com.xingin.xhssharesdk.model.sharedata.XhsVideoInfo;
import com.xingin.xhssharesdk.model.sharedata.XhsVideoResourceBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XhsShareManager {
    private static final String TAG = "XhsShareManager";

    private XhsShareManager() {}

    /**
     * The holder class is initialised on first access, so the instance is created lazily by the
     * class loader.
     */
    public static XhsShareManager getInstance() {
        return XhsShareManager.Holder.INS;
    }

    private boolean isLoggable() {
        // SDK logging is on only when the "All_" tag is loggable at DEBUG, for example after
        // setting log.tag.All_ to DEBUG with adb.
        return Log.isLoggable("All_", Log.DEBUG);
    }

    public void init(Context context, String appKey) {
        // The file provider authority is the app package name plus ".allin.fileprovider". Cache
        // clearing after each completed share is enabled.
        XhsShareSdk.registerApp(context, appKey, new XhsShareGlobalConfig()
                .setEnableLog(isLoggable())
                .setClearCacheWhenShareComplete(true)
                .setFileProviderAuthority(context.getPackageName() + ".allin.fileprovider"), new XhsShareRegisterCallback() {

            @Override
            public void onSuccess() {
                // 注册成功
                Flog.d(TAG, "xhs sharesdk register success");
            }

            // A registration failure is only logged; no result is reported to ShareManager.
            @Override
            public void onError(int code, String msg, Exception e) {
                // 注册失败
                Flog.d(TAG, "xhs sharesdk register failed, code: " + code + ", msg: " + msg);
                if (e != null) {
                    Flog.d(TAG, "e.message: " + e.getMessage());
                }
            }
        });

        // The share callback is global to the SDK and is replaced each time init runs.
        XhsShareSdk.setShareCallback(new XhsShareCallback() {
            @Override
            public void onSuccess(String sessionId) {
                // 分享成功
                Flog.d(TAG, "xhs share success, sessionId: " + sessionId);
                // Success is reported as code 1 with a null message.
                onResult(1, null);
            }

            @Override
            public void onError(String sessionId, int code, String msg, Throwable e) {
                // 分享失败
                Flog.d(TAG, "xhs share failed, sessionId: " + sessionId + ", code: " + code + ", msg: "+ msg);
                if (e != null) {
                    Flog.d(TAG, "throwable: " + e.getMessage());
                }

                String subErrCodeMsg = "subCode: " + code + ", msg: " + msg;
                // Only this sub code maps to 30001; every other error maps to 30000. Both carry
                // the SDK code and message as text.
                if (code == -20400003) {// 用户拒绝
                    onResult(30001, subErrCodeMsg);
                } else {
                    onResult(30000, subErrCodeMsg);
                }
            }
        });
    }

    public void share(Context context, MediaInfo mediaInfo) {
        // Media that is neither picture nor video is reported as 30002.
        if (mediaInfo.isPicType()) {
            shareImage(context, mediaInfo);
        } else if (mediaInfo.isVideoType()) {
            shareVideo(context, mediaInfo);
        } else {
            onResult(30002, "unknown support media type, mediaInfo: " + mediaInfo);
        }
    }

    private boolean isLocalFile(String filePath) {
        // Existence is all that is checked, not whether the path is a readable file.
        File file = new File(filePath);
        return file.exists();
    }

    // 分享图片笔记
    private void shareImage(Context context, MediaInfo mediaInfo) {
        XhsNote xhsNote = new XhsNote();
        xhsNote.setTitle(mediaInfo.getTitle());
        xhsNote.setContent(mediaInfo.getContent());

        List<XhsImageResourceBean> picResourceList = new ArrayList<>();
        List<String> mediaList = mediaInfo.getMediaList();
        if ((mediaList != null) && (!mediaList.isEmpty())) {
            // An http URL or an existing path is built with fromUrl, and anything else is parsed
            // as a Uri. A URL that throws is logged and skipped, so the note may carry fewer
            // images than were passed.
            for (String url : mediaInfo.getMediaList()) {
                Flog.d(TAG, "shareImage, url: " + url);
                try {
                    XhsImageResourceBean imageResourceBean;
                    if (UrlUtils.isHttpUrl(url)
                            || isLocalFile(url)) {// 网络url或已存在的本地文件，通过url创建资源对象
                        imageResourceBean = XhsImageResourceBean.fromUrl(url);
                    } else {
                        // 其他情况按uri解析
                        Uri imagePathUri = Uri.parse(url);
                        imageResourceBean = new XhsImageResourceBean(imagePathUri);
                    }
                    picResourceList.add(imageResourceBean);
                } catch (Exception e) {
                    Flog.d(TAG, "failed to create XhsImageResourceBean, e.message: " + e.getMessage());
                }
            }
        }

        // 图片列表
        if (!picResourceList.isEmpty()) {
            XhsImageInfo imageInfo = new XhsImageInfo(picResourceList);
            xhsNote.setImageInfo(imageInfo);
        }

        String sessionId = XhsShareSdk.shareNote(context, xhsNote);
        Flog.d(TAG, "xhs share image note,  sessionId: " + sessionId);
    }

    // 分享视频笔记
    private void shareVideo(Context context, MediaInfo mediaInfo) {
        XhsNote xhsNote = new XhsNote();
        xhsNote.setTitle(mediaInfo.getTitle());
        xhsNote.setContent(mediaInfo.getContent());

        XhsVideoResourceBean videoResourceBean = null;
        XhsImageResourceBean videoCoverBean = null;

        List<String> mediaList = mediaInfo.getMediaList();
        if ((mediaList != null) && (!mediaList.isEmpty())) {
            // Only the first entry is used as the video; the cover is optional and resolved the
            // same way.
            String url = mediaList.get(0);
            String cover = mediaInfo.getCover();
            try {
                if (!TextUtils.isEmpty(url)) {
                    if (UrlUtils.isHttpUrl(url)
                            || isLocalFile(url)) {// 网络url或已存在的本地文件，通过url创建资源对象
                        videoResourceBean = XhsVideoResourceBean.fromUrl(url);
                    } else {
                        // 其他情况按uri解析
                        Uri videoUri = Uri.parse(url);
                        videoResourceBean = new XhsVideoResourceBean(videoUri);
                    }
                }

                if (!TextUtils.isEmpty(cover)) {
                    if (UrlUtils.isHttpUrl(cover)
                            || isLocalFile(cover)) {// 网络url或已存在的本地文件，通过url创建资源对象
                        videoCoverBean = XhsImageResourceBean.fromUrl(cover);
                    } else {
                        // 其他情况按uri解析
                        Uri imagePathUri = Uri.parse(cover);
                        videoCoverBean = new XhsImageResourceBean(imagePathUri);
                    }
                }

                // 创建视频信息,这里一个视频一个封面
                XhsVideoInfo videoInfo = new XhsVideoInfo(videoResourceBean, videoCoverBean);
                xhsNote.setVideoInfo(videoInfo);
            } catch (Exception e) {
                Flog.d(TAG, "failed to create XhsVideoInfo, e.message: " + e.getMessage());
            }
        }

        String sessionId = XhsShareSdk.shareNote(context, xhsNote);
        Flog.d(TAG, "xhs share video note,  sessionId: " + sessionId);
    }

    /**
     * Forwards unchanged to ShareManager, so platform and SDK results share one reporting path.
     */
    public void onResult(int code, String msg) {
        ShareManager.getInstance().onResult(code, msg);
    }

    private static class Holder {
        private static XhsShareManager INS = new XhsShareManager();
    }
}
