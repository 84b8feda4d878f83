/*
 * Single shared entry point for third-party sharing: it validates a request map, turns it into a
 * ShareInfo, and hands it to the handler that SharePlatformManager returns for the resolved
 * platform type. The context and init config stored by init are read later by getTraceId and the
 * platform support checks, so init should run before those calls. Each share call overwrites the
 * listener that the public onResult notifies, so results go to the most recent caller. Calls,
 * supported-platform queries and results are also sent to ShareReport.
 */
package com.teltatra.sdk.allin.plugin.share;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.Gson;
import com.teltatra.sdk.allin.plugin.share.internal.AllInShareListener;
import com.teltatra.sdk.allin.plugin.share.internal.ShareConstants;
import com.teltatra.sdk.allin.plugin.share.internal.ShareInitConfig;
import com.teltatra.sdk.allin.plugin.share.internal.ShareReport;
import com.teltatra.sdk.allin.plugin.share.internal.info.MediaInfo;
import com.teltatra.sdk.allin.plugin.share.internal.info.PicInfo;
import com.teltatra.sdk.allin.plugin.share.internal.info.ShareInfo;
import com.teltatra.sdk.allin.plugin.share.internal.platform.IShare;
import com.teltatra.sdk.allin.plugin.share.internal.platform.SharePlatformManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareManager {

    private static final String TAG = "ShareManager";

    private Context mContext;
    private ShareInitConfig mShareInitConfig;
    private AllInShareListener mShareListener;

    private long shareStartTime;

    /**
     * Holder class idiom: the instance is created when getInstance first loads Holder, and JVM
     * class initialization makes that creation happen once.
     */
    private static class Holder {
        private static final ShareManager INS = new ShareManager();
    }

    private ShareManager() {
    }

    public static ShareManager getInstance() {
        return Holder.INS;
    }

    public void attachBaseContext(Context context, Map<String, Object> extParams) {
        SharePlatformManager.ins().attachBaseContext(context, extParams);
    }

    public void onAppCreate(Context context, Map<String, Object> extParams) {
        SharePlatformManager.ins().onAppCreate(context, extParams);
    }

    public void init(Context context, ShareInitConfig initConfig) {
        mContext = context;
        mShareInitConfig = initConfig;
        Flog.d(TAG, "init share manager, initConfig = " + new Gson().toJson(initConfig));

        SharePlatformManager.ins().init(context);
    }

    public Context getContext() {
        return mContext;
    }

    public ShareInitConfig getInitConfig() {
        return mShareInitConfig;
    }

    private int transformPlatformToType(String platform) {
        return ShareConstants.SharePlatform.searchTypeByName(platform);
    }

    public void share(Map<String, Object> params, AllInShareListener listener) {
        // Stored before validation so that even the early failures below reach this listener
        // through onResult.
        mShareListener = listener;
        //1. 检查 params 参数是否符合要求
        if (params == null) {
            onResult(30002, "fail: invalid params");
            return;
        }

        //2. 检查 平台参数 是否可解析
        String platformStr = params.containsKey("platform") ? String.valueOf(params.get("platform")) : "";
        int platformType = transformPlatformToType(platformStr);

        //3. 检查 shareData 参数是否可解析
        Map<String, Object> shareDataMap = null;
        try {
            // A shareData value that is not a Map fails the cast with a ClassCastException, which
            // is caught and leaves the map null.
            shareDataMap = params.containsKey("shareData") ?
                    (Map<String, Object>) params.get("shareData") : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Missing or unreadable shareData is reported before an unknown platform, so a request
        // wrong in both ways gets the invalid params message.
        if (shareDataMap == null) {
            onResult(30002, "fail: invalid params");
            Flog.e(TAG, "invalid params = " + new Gson().toJson(params));
            return;
        }

        //4. 检查平台参数是否支持【UNKNOWN】
        if (platformType == ShareConstants.SharePlatform.UNKNOWN.getType()) {
            onResult(30002, "fail: invalid platform");
            Flog.e(TAG, "invalid params = " + new Gson().toJson(params));
            return;
        }

        //5. 解析图片、视频内容字段是否合法
        ShareInfo shareInfo = ShareInfo.parseInfo(platformType, shareDataMap);
        // Media shares need at least one path and picture shares need an image URL; other
        // ShareInfo kinds pass straight through.
        if (shareInfo instanceof MediaInfo) {
            MediaInfo mediaInfo = ((MediaInfo) shareInfo);
            List<String> storagePaths = mediaInfo.getMediaList();
            if (storagePaths == null || storagePaths.isEmpty()) {
                onResult(30002, "mediaList cannot be empty, please check your params");
                return;
            }
        } else if (shareInfo instanceof PicInfo) {
            PicInfo picInfo = ((PicInfo) shareInfo);
            if (TextUtils.isEmpty(picInfo.getImageUrl())) {
                onResult(30002, "image cannot be empty, please check your params");
                return;
            }
        }

        //6. 开始分享
        ShareReport.reportThirdShareCall(platformType, shareInfo);
        // The cost time computed in onResult is measured from here.
        shareStartTime = System.currentTimeMillis();
        IShare sharePlatform = SharePlatformManager.ins().getPlatform(platformType);
        if (sharePlatform != null) {
            // The handler receives the activity last tracked by ActivityLifeCycleManager and null
            // as the third argument; code 30000 is reported only when no handler exists for the
            // type.
            sharePlatform.share(ActivityLifeCycleManager.ins().getLastActivity(), shareInfo, null);
        } else {
            onResult(30000, "fail: invalid platform");
            Flog.e(TAG, "failed to share to platform: " + platformType);
        }
    }

    public String getTraceId() {
        // Without an init config the id falls back to 000x, giving for example 000x_ followed by
        // the current epoch milliseconds.
        String deviceID = "000x";
        if (mShareInitConfig != null) {
            deviceID = mShareInitConfig.getDeviceId();
        }
        String traceId = deviceID + "_" + System.currentTimeMillis();
        Flog.d(TAG, "traceId = " + traceId);
        return traceId;
    }

    public boolean isSupportSharePlatform(Map<String, Object> parmas) {
        String platformStr = parmas.containsKey("platform") ? String.valueOf(parmas.get("platform")) : "";
        int platFormType = transformPlatformToType(platformStr);
        return isSupportSharePlatform(platFormType);

    }

    private boolean isSupportSharePlatform(int type) {
        IShare sharePlatform = SharePlatformManager.ins().getPlatform(type);
        if (sharePlatform != null) {
            // Handlers are queried with an empty parameter map and the context stored by init.
            Map<String, Object> params = new HashMap<>();
            return sharePlatform.isSupportPlatform(getContext(), params);
        } else {
            return false;
        }
    }

    public List<ShareConstants.SharePlatform> getSupportPlatformList() {
        ShareReport.reportGetShareTypeCall();

        List<ShareConstants.SharePlatform> sharePlatformList = new ArrayList<>();
        // Every enum constant is probed, UNKNOWN included, and the list keeps declaration order.
        for (ShareConstants.SharePlatform platform: ShareConstants.SharePlatform.values()) {
            if (isSupportSharePlatform(platform.getType())) {
                sharePlatformList.add(platform);
            }
        }

        ShareReport.reportGetShareTypeResult(sharePlatformList);

        return sharePlatformList;
    }

    public void onResult(int code, String msg) {
        // A null message is replaced with an empty string so the listener and the report never
        // receive null.
        if (msg == null) {
            msg = "";
        }

        if (mShareListener != null) {
            mShareListener.onResult(code, msg);
        }

        // For results sent during validation, shareStartTime still holds the previous dispatch
        // time, or 0 if no share has been dispatched yet.
        long shareCostTime = System.currentTimeMillis() - shareStartTime;

        ShareReport.reportThirdShareResult(code, msg, shareCostTime);

        Flog.d(TAG, "code:" + code + " msg:" + msg + " duration: " + shareCostTime);
    }

    public String getPluginName() {
        return "share";
    }

    public String getPluginVersion() {
        return "3.6.0";
    }

}
