/*
 * Mainland share plugin. attachBaseContext copies its sdk_list entry into mExtParams, and that map
 * goes to ShareManager at attach and again at app create. init then gathers the platform keys and
 * the device id into a ShareInitConfig. The game functions check isInit, which is true once
 * ShareManager holds an init config, so init has to run before share or getSupportPlatformList can
 * succeed. Results come back either as return values or through wrapperCallback under the module
 * name "share".
 */
package com.teltatra.sdk.allin.share.mainland;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.DeviceIdManager;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.utils.KwaiJSON;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.plugin.share.ShareManager;
import com.teltatra.sdk.allin.plugin.share.internal.ShareConstants;
import com.teltatra.sdk.allin.plugin.share.internal.ShareInitConfig;
import com.teltatra.sdk.allin.share.ShareTemplate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mainland share plugin (QQ, QZone, Weibo, Xiaohongshu) over ShareManager. Game functions:
 * share {platform, shareData} (answered by a "share" callback with the platform), getSupportPlatformList
 * (a callback with the platform names), isSupportSharePlatform {platform} (returns a Boolean) and
 * getTraceId (returns the trace id). The platforms' keys are read at init from the game's config,
 * else from the developer config.
 */
public class ShareMainland extends ShareTemplate {

    private static final String TAG = "ShareMainland";

    /**
     * Module name carried by every wrapperCallback this plugin sends.
     */
    private static final String MODULE = "share";

    /**
     * Not initialised yet (init has not run).
     */
    private static final int CODE_NOT_INIT = 30000;

    /**
     * Combine params the platforms read: Xiaohongshu app key, QQ app id, Weibo app key and page.
     */
    private static final String[] COMBINE_KEYS = {"xhs_app_key", "qq_app_id", "weibo_app_key", "weibo_redirect_url"};

    /**
     * Eagerly created single instance; the constructor is private.
     */
    private static final ShareMainland instance = new ShareMainland();

    public static ShareMainland getInstance() {
        return instance;
    }

    private ShareMainland() {
    }

    /**
     * The plugin's sdk_list entry as a map, handed to the platforms at start.
     */
    private final Map<String, Object> mExtParams = new HashMap<>();

    @Override
    public void attachBaseContext(Application application, Context context, String pluginConfig) {
        // Each top-level key of the entry is copied with its raw value, so nested objects stay
        // JSON values. Unparseable text leaves the map empty, but ShareManager is still attached.
        JSONObject config = KwaiJSON.parseObject(pluginConfig);
        if (config != null) {
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mExtParams.put(key, config.opt(key));
            }
        }
        // ShareManager is handed the mExtParams map object itself; onAppCreate hands it over again
        // later.
        ShareManager.getInstance().attachBaseContext(context, mExtParams);
    }

    @Override
    public void onAppCreate(Context context) {
        super.onAppCreate(context);
        // mExtParams is filled by attachBaseContext, so if that has not run, this passes an empty
        // map.
        ShareManager.getInstance().onAppCreate(context, mExtParams);
    }

    @Override
    public void init(Map<String, String> params) {
        // Example: the game passes qq_app_id "123" and an empty weibo_app_key, and the properties
        // hold weibo_app_key "abc". The result is {"qq_app_id":"123","weibo_app_key":"abc"}. A key
        // that is empty in both places is left out.
        JSONObject combineParams = new JSONObject();
        for (String key : COMBINE_KEYS) {
            // With null params, every key comes from the developer properties, which default to
            // "".
            String value = params == null ? null : params.get(key);
            if (TextUtils.isEmpty(value)) {
                value = AllinDataManager.getInstance().getPropertiesByKey(key, "");
            }
            if (!TextUtils.isEmpty(value)) {
                try {
                    combineParams.put(key, value);
                } catch (JSONException e) {
                    Flog.e(TAG, "combine param " + key + ": " + e.getMessage());
                }
            }
        }
        // The context comes from AllinBaseManager rather than from the caller, and the device id
        // is read at the moment of init.
        Context context = AllinBaseManager.getInstance().getContext();
        String deviceId = DeviceIdManager.getInstance().getDeviceId();
        // isInit reads ShareManager's init config, which this call supplies.
        ShareManager.getInstance().init(context, new ShareInitConfig(deviceId, combineParams));
    }

    @Override
    public String getName() {
        return "share-mainland";
    }

    @Override
    public String getVersion() {
        return "3.6.0";
    }

    private boolean isInit() {
        // Every game function except getTraceId checks this first.
        return ShareManager.getInstance().getInitConfig() != null;
    }

    public void share(Map<String, Object> params) {
        // String form of params' "platform", or "" when params or the value is null; for example,
        // Integer 2 becomes "2". It is final so the lambda below can echo it back.
        final String platform = params != null && params.get("platform") != null ? String.valueOf(params.get("platform")) : "";
        if (!isInit()) {
            // The not-initialised case is answered with a "share" callback, not a return value or
            // an exception.
            callback("share", CODE_NOT_INIT, "share plugin not init, please init first", platform);
            return;
        }
        // ShareManager's (code, msg) result is relayed as a "share" callback that carries the
        // captured platform.
        ShareManager.getInstance().share(params, (code, msg) -> callback("share", code, msg, platform));
    }

    public void getSupportPlatformList(Map<String, Object> params) {
        if (!isInit()) {
            // Before init the callback carries code 30000 and null data.
            BaseWrapperManager.getInstance().wrapperCallback(MODULE, "getSupportPlatformList", CODE_NOT_INIT,
                    "share plugin not init, please init first", null);
            return;
        }
        // Each supported platform is reported by its name(), in the order ShareManager lists them.
        List<ShareConstants.SharePlatform> platforms = ShareManager.getInstance().getSupportPlatformList();
        JSONArray names = new JSONArray();
        for (ShareConstants.SharePlatform platform : platforms) {
            names.put(platform.name());
        }
        JSONObject data = new JSONObject();
        try {
            data.put("platformList", names);
        } catch (JSONException e) {
            Flog.e(TAG, "getSupportPlatformList: " + e.getMessage());
        }
        // Success uses code 1 with data {"platformList":[...]}.
        BaseWrapperManager.getInstance().wrapperCallback(MODULE, "getSupportPlatformList", 1, "success", data);
    }

    public Boolean isSupportSharePlatform(Map<String, Object> params) {
        // Answers false, not an error, before init or with null params; reading the platform out
        // of params is left to ShareManager.
        if (!isInit() || params == null) {
            return false;
        }
        return ShareManager.getInstance().isSupportSharePlatform(params);
    }

    public String getTraceId(Map<String, Object> params) {
        // There is no init check here, and params is ignored.
        return ShareManager.getInstance().getTraceId();
    }

    /**
     * Wraps the platform as {"platform": ...} and sends it under module "share" with the given
     * function name, code and message.
     */
    private void callback(String func, int code, String msg, String platform) {
        JSONObject data = new JSONObject();
        try {
            data.put("platform", platform);
        } catch (JSONException e) {
            Flog.e(TAG, func + ": " + e.getMessage());
        }
        BaseWrapperManager.getInstance().wrapperCallback(MODULE, func, code, msg, data);
    }
}
