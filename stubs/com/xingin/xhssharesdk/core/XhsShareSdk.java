// Stand-in for XhsShareSdk of the Xiaohongshu share SDK (com.xingin.xhssharesdk, a local AAR, not on
// Maven Central), only the members the share plugin calls. shareNote hands the note to the
// Xiaohongshu app (com.xingin.xhs) as a send Intent — local files through the app's FileProvider —
// and reports to the share callback: success once the app has taken the note, else the SDK's
// error (not registered, app not installed, app too old, no media, app not reachable).
package com.xingin.xhssharesdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.other.VersionCheckResult;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;
import com.xingin.xhssharesdk.model.sharedata.XhsVideoResourceBean;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class XhsShareSdk {

    private static final String TAG = "XhsShareSdk";

    /**
     * This stand-in's error codes.
     */
    public static final int ERROR_NOT_REGISTERED = -1;
    public static final int ERROR_NOT_INSTALLED = -2;
    public static final int ERROR_VERSION_TOO_LOW = -3;
    public static final int ERROR_NO_MEDIA = -4;

    public static final String EXTRA_SESSION_ID = "xhs_share_session_id";
    public static final String EXTRA_APP_KEY = "xhs_share_app_key";
    public static final String EXTRA_VIDEO_COVER = "xhs_share_video_cover";

    private static volatile String sAppKey;
    private static volatile XhsShareGlobalConfig sConfig = new XhsShareGlobalConfig();
    private static volatile XhsShareCallback sShareCallback;

    private XhsShareSdk() {
    }

    public static void registerApp(Context context, String appKey, XhsShareGlobalConfig config,
                                   XhsShareRegisterCallback callback) {
        if (TextUtils.isEmpty(appKey)) {
            if (callback != null) {
                callback.onError(ERROR_NOT_REGISTERED, "appKey is empty", null);
            }
            return;
        }
        sAppKey = appKey;
        sConfig = config == null ? new XhsShareGlobalConfig() : config;
        log("registered " + appKey);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public static void setShareCallback(XhsShareCallback callback) {
        sShareCallback = callback;
    }

    /**
     * @return the note's session id, which the share callback's result names
     */
    public static String shareNote(Context context, XhsNote note) {
        String sessionId = UUID.randomUUID().toString();
        if (TextUtils.isEmpty(sAppKey)) {
            error(sessionId, ERROR_NOT_REGISTERED, "sdk is not registered");
            return sessionId;
        }
        VersionCheckResult check = XhsShareSdkTools.isSupportShareNote(context);
        if (check.checkResultCode == VersionCheckResult.RESULT_NOT_INSTALLED) {
            error(sessionId, ERROR_NOT_INSTALLED, "xhs is not installed");
            return sessionId;
        }
        if (check.checkResultCode != VersionCheckResult.RESULT_SUPPORT) {
            error(sessionId, ERROR_VERSION_TOO_LOW, "xhs version does not support notes");
            return sessionId;
        }

        ArrayList<Uri> streams = new ArrayList<>();
        String type = "image/*";
        Uri cover = null;
        if (note != null && note.getVideoInfo() != null && note.getVideoInfo().getVideo() != null) {
            XhsVideoResourceBean video = note.getVideoInfo().getVideo();
            addUri(context, streams, video.getUrl(), video.getUri());
            type = "video/*";
            XhsImageResourceBean coverBean = note.getVideoInfo().getCover();
            if (coverBean != null) {
                ArrayList<Uri> covers = new ArrayList<>();
                addUri(context, covers, coverBean.getUrl(), coverBean.getUri());
                cover = covers.isEmpty() ? null : covers.get(0);
            }
        } else if (note != null && note.getImageInfo() != null) {
            for (XhsImageResourceBean image : note.getImageInfo().getImages()) {
                addUri(context, streams, image.getUrl(), image.getUri());
            }
        }
        if (streams.isEmpty()) {
            error(sessionId, ERROR_NO_MEDIA, "note has no image or video");
            return sessionId;
        }

        Intent intent = new Intent(streams.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setPackage(XhsShareSdkTools.XHS_PACKAGE);
        intent.setType(type);
        if (streams.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
        }
        if (cover != null) {
            intent.putExtra(EXTRA_VIDEO_COVER, cover);
        }
        intent.putExtra(Intent.EXTRA_TITLE, note.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, note.getContent());
        intent.putExtra(EXTRA_SESSION_ID, sessionId);
        intent.putExtra(EXTRA_APP_KEY, sAppKey);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            error(sessionId, ERROR_NOT_INSTALLED, "xhs is not reachable: " + e.getMessage());
            return sessionId;
        }
        log("note " + sessionId + " handed to xhs, " + streams.size() + " media");
        post(() -> {
            XhsShareCallback callback = sShareCallback;
            if (callback != null) {
                callback.onSuccess(sessionId);
            }
        });
        return sessionId;
    }

    /**
     * A web address as it is, a local file through the FileProvider (a file: Uri when the provider
     * does not cover it), a Uri as it is.
     */
    private static void addUri(Context context, ArrayList<Uri> out, String url, Uri uri) {
        if (uri != null) {
            out.add(uri);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            out.add(Uri.parse(url));
            return;
        }
        File file = new File(lower.startsWith("file://") ? url.substring(7) : url);
        String authority = sConfig.getFileProviderAuthority();
        if (!TextUtils.isEmpty(authority)) {
            try {
                out.add(FileProvider.getUriForFile(context, authority, file));
                return;
            } catch (RuntimeException e) {
                log("no FileProvider path for " + file + ": " + e.getMessage());
            }
        }
        out.add(Uri.fromFile(file));
    }

    private static void error(String sessionId, int code, String msg) {
        log("note " + sessionId + " failed: " + code + " " + msg);
        post(() -> {
            XhsShareCallback callback = sShareCallback;
            if (callback != null) {
                callback.onError(sessionId, code, msg, null);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void log(String msg) {
        if (sConfig.isEnableLog()) {
            Log.d(TAG, msg);
        }
    }
}
