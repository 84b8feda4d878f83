/*
 * Singleton core that runs SDK startup and forwards host app and activity events to the wrapper
 * manager. attachBaseContext and appOnCreate prepare the base managers, host list, global options
 * and launch report. init then runs once, and only in the main process: it stores the listener,
 * saves the config, starts the wrappers with wrapperListener and starts the heartbeat. Until init
 * has run, invoke returns null and most activity callbacks do nothing, though onCreate still
 * records the game activity. Wrapper results come back through wrapperListener to the caller's
 * listener and, for monitorable APIs, to ApiMonitor.
 */
package com.teltatra.sdk.allin.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ApkUtil;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.AllinPluginInfo;
import com.teltatra.sdk.allin.core.allin.heartbeat.AllinHeartBeat;
import com.teltatra.sdk.allin.core.allin.option.ConfigTask;
import com.teltatra.sdk.allin.core.azeroth.AzerothInit;
import com.teltatra.sdk.allin.core.base.ActivityStackManager;
import com.teltatra.sdk.allin.core.base.OnAllinSDKListener;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.monitor.ApiMonitor;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;

import java.util.HashMap;
import java.util.Map;

public class AllinSDKInternal {

    private static final String TAG = AllinSDKInternal.class.getSimpleName();

    private Context mContext;

    /**
     * Set to true in init and never cleared in this class. It gates attachBaseContext, invoke and
     * the activity callbacks.
     */
    private boolean isInit = false;

    private OnAllinSDKListener onAllinSDKListener;

    private static class InstanceImpl {
        private static final AllinSDKInternal mInstance = new AllinSDKInternal();
    }

    private AllinSDKInternal() {

    }

    public static AllinSDKInternal getInstance() {
        return InstanceImpl.mInstance;
    }

    public String getPluginName() {
        return "common";
    }

    public String getPluginVersion() {
        // optString yields an empty string when the common plugin info has no version key.
        return AllinPluginInfo.getCommonInfo().optString("version");
    }

    public void attachBaseContext(Application application, Context baseContext) {
        Flog.d(TAG, "attachBaseContext");
        // Once init has run, a later attachBaseContext call does not attach the managers again.
        if (isInit())
            return;
        AllinBaseManager.getInstance().attachBaseContext(application);
        BaseWrapperManager.getInstance().attachBaseContext(application, baseContext);
    }

    void appOnCreate(Context appContext) {
        Flog.d(TAG, "appOnCreate");
        // 保存在内存里面
        mContext = appContext;
        AllinBaseManager.getInstance().onAppCreate(appContext);
        // Steps run in order: the base manager takes the context first, then hosts are parsed,
        // global options are requested and the crash guard starts. Wrapper creation and the launch
        // report come last.
        AllinHostConstant.getINS().parseAllHost(null);
        ConfigTask.requestGlobalOptions();
        // 安全气垫(阿兹罗斯) 初始化
        AzerothInit.safeInit();
        BaseWrapperManager.getInstance().appOnCreate(appContext);
        AllinReport.report("allin_sdk_launch", null);
    }

    private boolean isInit() {
        return isInit;
    }

    void init(Map<String, Object> configMap, OnAllinSDKListener onAllinSDKListener) {
        // Non-main processes return before the flag is set, so every gated call stays a no-op
        // there.
        if (!isMainProcess(AllinBaseManager.getInstance().getApplication())) {
            Flog.e(TAG, "only call init in main process");
            return;
        }
        Flog.d(TAG, "init");
        if (isInit())
            return;
        // Reaching this report means this is the first accepted init call. The flag is set before
        // the remaining steps, so a repeated call made during them returns early.
        AllinReport.report("allin_sdk_init_call", null);
        isInit = true;
        this.onAllinSDKListener = onAllinSDKListener;
        AllinDataManager.getInstance().updateInitParamsData(configMap);
        BaseWrapperManager.getInstance().init(null, wrapperListener);
        AllinHeartBeat.getInstance().init();
    }


    /**
     * 判断是否为主进程
     *
     * @param application appContext
     * @return true：主进程，false：子进程
     */
    private boolean isMainProcess(Application application) {
        boolean isMainProcess = ApkUtil.isMainProcess(application);
        Flog.d(TAG, "current pid: " + android.os.Process.myPid() + ", isMainProcess: " + isMainProcess);
        return isMainProcess;
    }


    /**
     * A null return means not initialized or a blank name, and it looks the same as a wrapper
     * returning null. The map is copied into a new HashMap so wrappers always get a
     * Map<String,Object>, empty when map is null or empty.
     */
    Object invoke(String wrapperName, String funcName, Map<String, ? extends Object> map) {
        if (!isInit())
            return null;
        if (TextUtils.isEmpty(wrapperName))
            return null;
        if (TextUtils.isEmpty(funcName))
            return null;
        Map<String, Object> paramsMap = new HashMap<>();
        if (null != map && !map.isEmpty()) {
            for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
                paramsMap.put(entry.getKey(), entry.getValue());
            }
        }
        return BaseWrapperManager.getInstance().call(wrapperName, funcName, paramsMap);
    }


    public void onActivityAttachBaseContext(Activity activity, Context newBase) {
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        try {
            // Value and mask are equal, so only these bits are set and the other window flags are
            // kept. Any failure is printed and ignored, so the activity registration below still
            // runs.
            activity.getWindow().setFlags(16777216, 16777216);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // Not gated by isInit, so the activity is recorded even before init.
        ActivityStackManager.getInstance().setGameActivity(activity);
        ActivityLifeCycleManager.ins().setMainActivity(activity);
    }

    public void onStart(Activity activity) {
        if (!isInit())
            return;
        BaseWrapperManager.getInstance().onStart();
    }

    public void onResume(Activity activity) {
        if (!isInit())
            return;
        BaseWrapperManager.getInstance().onResume();
    }

    public void onPause(Activity activity) {
        if (!isInit())
            return;
        BaseWrapperManager.getInstance().onPause();
    }

    public void onStop(Activity activity) {
        if (!isInit())
            return;
        BaseWrapperManager.getInstance().onStop();
    }

    public void onRestart(Activity activity) {
        if (!isInit())
            return;
        BaseWrapperManager.getInstance().onRestart();
    }


    public void onNewIntent(Activity activity, Intent intent) {
        if (!isInit())
            return;
        BaseWrapperManager.getInstance().onNewIntent(intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (!isInit())
            return;
        BaseWrapperManager.getInstance().onActivityResult(requestCode, resultCode, intent);
        // Wrappers see the result before the lifecycle manager does.
        ActivityLifeCycleManager.ins().onActivityResult(activity, requestCode, resultCode, intent);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (!isInit())
            return;
        BaseWrapperManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    public void onConfigurationChanged(Activity activity, Configuration configuration) {
        if (!isInit())
            return;
        BaseWrapperManager.getInstance().onConfigurationChanged(configuration);
        ActivityLifeCycleManager.ins().onConfigurationChanged(activity, configuration);
    }

    public void onDestroy(Activity activity) {
        if (!isInit())
            return;
        BaseWrapperManager.getInstance().onDestroy();
    }

    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent keyEvent) {
        // Returns false before init, so the key is left unhandled by the SDK.
        if (!isInit())
            return false;
        // The SDK's views listening for keys take it before the modules.
        return ActivityLifeCycleManager.ins().onKeyDown(activity, keyCode, keyEvent)
                || BaseWrapperManager.getInstance().onKeyDown(keyCode, keyEvent);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Results are dropped while no listener is set. The API monitor is notified only after the
     * listener, and only when a listener exists.
     */
    private final OnWrapperListener wrapperListener = (wrapperName, funcName, result) -> {
        if (null != onAllinSDKListener) {
            onAllinSDKListener.callback(wrapperName, funcName, result);

            if (ApiMonitor.isMethodMonitorable(wrapperName, funcName)) {
                ApiMonitor.onApiResult(ApiMonitor.Section.CORE, wrapperName, funcName, result);
            }
        }
    };
}
