package com.teltatra.sdk.allin.push;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.base.ActivityStackManager;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.utils.ClassUtils;
import com.teltatra.sdk.allin.core.utils.KwaiJSON;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;
import com.teltatra.sdk.allin.push.common.NotificationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The push module behind PushWrapper: loads the push plugins named in the module's sdk_list
 * (KwaiPushImpl), hands them the start-up calls and the game's calls, and answers the two
 * notification functions itself. It is also a lifecycle template of the module, so the game
 * activity's permission result reaches it.
 */
public class PushWrapperInternal extends WrapperLifecycleTemplate {

    private static final String TAG = "PushWrapperInternal";
    private static final String MODULE_NAME = "push";

    /**
     * Request code of the POST_NOTIFICATIONS request; the answer comes back through
     * onRequestPermissionsResult.
     */
    static final int REQUEST_CODE_NOTIFICATION = 20811;

    private final List<PushTemplate> mPushImplList = new ArrayList<>();

    /**
     * True while a permission request is waiting for the player.
     */
    private boolean mPermissionRequesting = false;

    /**
     * Builds the plugin list from the config's "sdk_list", in list order. Each plugin gets its own
     * sdk_list entry as config.
     */
    void attachBaseContext(Application application, Context base, String config) {
        JSONObject moduleConfig = KwaiJSON.parseObject(config);
        if (moduleConfig == null) {
            Flog.e(TAG, "push module init failed, please check config file");
            return;
        }
        JSONArray sdkArray = moduleConfig.optJSONArray("sdk_list");
        if (sdkArray == null || sdkArray.length() == 0) {
            Flog.e(TAG, "push module init failed, please check sdk_list");
            return;
        }
        for (int i = 0; i < sdkArray.length(); i++) {
            JSONObject sdkItem = sdkArray.optJSONObject(i);
            if (sdkItem == null) {
                continue;
            }
            String pluginClassName = sdkItem.optString("plugin_class_name");
            PushTemplate pushTemplate = null;
            if (ClassUtils.checkClass(pluginClassName, PushTemplate.class)) {
                pushTemplate = ClassUtils.getInstance(pluginClassName, PushTemplate.class);
            }
            if (pushTemplate != null) {
                pushTemplate.attachBaseContext(application, base, sdkItem.toString());
                mPushImplList.add(pushTemplate);
                Flog.d(TAG, "load push plugin success for " + pluginClassName);
            } else {
                Flog.e(TAG, "load push plugin failed for " + pluginClassName);
            }
        }
    }

    void onAppCreate(Context context) {
        Flog.d(TAG, "onAppCreate");
        for (PushTemplate pushTemplate : mPushImplList) {
            pushTemplate.onAppCreate(context);
        }
    }

    /**
     * Runs after the privacy answer (BaseWrapperManager inits the other modules then).
     */
    void init(Map<String, String> config, OnWrapperListener listener) {
        Flog.d(TAG, "init start");
        if (mPushImplList.isEmpty()) {
            Flog.e(TAG, "init push impl list is empty!");
            return;
        }
        for (PushTemplate pushTemplate : mPushImplList) {
            pushTemplate.init(config);
        }
    }

    /**
     * Answers "areNotificationsEnabled" with code 1 and {"enabled": true|false}.
     */
    void areNotificationsEnabled(Map<String, Object> args) {
        boolean enabled = NotificationUtil.areNotificationsEnabled(AllinBaseManager.getInstance().getContext());
        Flog.d(TAG, "areNotificationsEnabled: " + enabled);
        callbackEnabled("areNotificationsEnabled", enabled, "");
    }

    /**
     * On Android 13 and later, asks the player for POST_NOTIFICATIONS from the game activity when
     * it is not granted yet; the answer ("requestNotificationPermission", code 1,
     * {"enabled": …}) follows the player's choice. Otherwise answers at once with the current
     * state: earlier versions have no runtime permission to ask for.
     */
    void requestNotificationPermission(Map<String, Object> args) {
        Context context = AllinBaseManager.getInstance().getContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context == null
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            callbackEnabled("requestNotificationPermission", NotificationUtil.areNotificationsEnabled(context), "");
            return;
        }
        Activity activity = ActivityStackManager.getInstance().getGameActivity();
        if (activity == null || activity.isFinishing()) {
            activity = ActivityStackManager.getInstance().getTopActivity();
        }
        if (activity == null || activity.isFinishing()) {
            Flog.e(TAG, "requestNotificationPermission: no activity to ask from");
            callbackEnabled("requestNotificationPermission", false, "no activity to ask from");
            return;
        }
        Flog.d(TAG, "request POST_NOTIFICATIONS");
        mPermissionRequesting = true;
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_NOTIFICATION || !mPermissionRequesting) {
            return;
        }
        mPermissionRequesting = false;
        boolean granted = false;
        for (int i = 0; permissions != null && grantResults != null && i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])) {
                granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        Flog.d(TAG, "POST_NOTIFICATIONS granted: " + granted);
        boolean enabled = granted && NotificationUtil.areNotificationsEnabled(AllinBaseManager.getInstance().getContext());
        callbackEnabled("requestNotificationPermission", enabled, granted ? "" : "permission denied");
    }

    private void callbackEnabled(String funcName, boolean enabled, String msg) {
        JSONObject data = new JSONObject();
        try {
            data.put("enabled", enabled);
        } catch (Exception e) {
            Flog.e(TAG, funcName + " result: " + e.getMessage());
        }
        BaseWrapperManager.getInstance().wrapperCallback(MODULE_NAME, funcName, 1, msg, data);
    }

    /**
     * Every plugin receives the call by reflection under module "push" (a missing function is
     * answered by ClassUtils); with no plugin loaded the game gets the not-found answer.
     */
    Object callFunction(String funcName, Map<String, Object> args) {
        Flog.d(TAG, "callFunction funcName:" + funcName);
        if (mPushImplList.isEmpty()) {
            return ClassUtils.invoke(null, MODULE_NAME, funcName, args);
        }
        Object result = null;
        for (PushTemplate pushTemplate : mPushImplList) {
            result = ClassUtils.invoke(pushTemplate, MODULE_NAME, funcName, args);
        }
        return result;
    }

    /**
     * The plugins, then this object, so the game activity's lifecycle reaches both.
     */
    public List<WrapperLifecycleTemplate> getImplList() {
        List<WrapperLifecycleTemplate> list = new ArrayList<>(mPushImplList);
        list.add(this);
        return list;
    }
}
