// Stand-in for the ThinkingData Android SDK (cn.thinkingdata.android, ThinkingAnalyticsSDK 2.8.x),
// which is not served here: only the members the SDK's BIThinkingData calls. One project's
// settings: app id, receiver URL, mode.
package cn.thinkingdata.android;

import android.content.Context;

import cn.thinkingdata.android.encrypt.TDSecreteKey;

import java.util.HashMap;
import java.util.Map;

public class TDConfig {

    public enum ModeEnum {
        /**
         * Events go to {url}/sync.
         */
        NORMAL,
        /**
         * Events go to {url}/data_debug, where the receiver checks them one by one.
         */
        DEBUG
    }

    private static final Map<String, TDConfig> sInstances = new HashMap<>();

    final Context mContext;
    final String mAppId;
    final String mServerUrl;
    volatile ModeEnum mMode = ModeEnum.NORMAL;
    volatile boolean mMultiProcess;
    volatile boolean mEnableEncrypt;
    volatile TDSecreteKey mSecretKey;

    private TDConfig(Context context, String appId, String serverUrl) {
        mContext = context == null ? null : context.getApplicationContext();
        mAppId = appId;
        // "https://host/" and "https://host" name the same receiver.
        String url = serverUrl == null ? "" : serverUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        mServerUrl = url;
    }

    /**
     * One config per app id; the first call's URL is kept.
     */
    public static synchronized TDConfig getInstance(Context context, String appId, String serverUrl) {
        TDConfig config = sInstances.get(appId);
        if (config == null) {
            config = new TDConfig(context, appId, serverUrl);
            sInstances.put(appId, config);
        }
        return config;
    }

    public void setMutiprocess(boolean multiProcess) {
        mMultiProcess = multiProcess;
    }

    public void enableEncrypt(boolean enableEncrypt) {
        mEnableEncrypt = enableEncrypt;
    }

    public void setSecretKey(TDSecreteKey secretKey) {
        mSecretKey = secretKey;
    }

    public void setMode(ModeEnum mode) {
        mMode = mode == null ? ModeEnum.NORMAL : mode;
    }

    String getUploadUrl() {
        return mServerUrl + (mMode == ModeEnum.DEBUG ? "/data_debug" : "/sync");
    }
}
