/*
 * Singleton entry point the core framework calls for the platform module: it answers name and
 * version queries itself and forwards the lifecycle and function calls to PlatformWrapperInternal.
 * The setup steps attachBaseContext, appOnCreate and init run the base class first and then the
 * internal handler, while the activity callbacks go straight to the internal handler without
 * calling super.
 */
package com.teltatra.sdk.allin.platform;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.monitor.Monitorable;
import com.teltatra.sdk.allin.core.wrapper.BaseCoreWrapper;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.Map;

@Monitorable(blackFuncList = {"onKeyDown"})
public class PlatformWrapper extends BaseCoreWrapper {

    // Holder class: the JVM creates the instance lazily, exactly once, on the first getInstance
    // call, with no explicit locking.
    private static class InstanceImpl {
        private static final PlatformWrapper mInstance = new PlatformWrapper();
    }

    public static PlatformWrapper getInstance() {
        return InstanceImpl.mInstance;
    }

    private PlatformWrapper() {
    }

    @Override
    public void attachBaseContext(Application application, Context context, String config) {
        // The base class runs first, then the internal handler receives the same context and
        // config string.
        super.attachBaseContext(application, context, config);
        PlatformWrapperInternal.getInstance().attachBaseContext(context, config);
    }

    @Override
    public void appOnCreate(Context context) {
        super.appOnCreate(context);
        PlatformWrapperInternal.getInstance().appOnCreate(context);
    }

    @Override
    public void init(Map<String, String> configuration, OnWrapperListener wrapperListener) {
        super.init(configuration, wrapperListener);
        PlatformWrapperInternal.getInstance().init();
    }

    /**
     * 返回 wrapper 模块名称
     */
    @Override
    public String getWrapperName() {
        // Returns the fully qualified class name of this wrapper.
        return this.getClass().getName();
    }

    @Override
    public String getWrapperVersion() {
        return "3.6.20";
    }

    /**
     * 调用其它渠道函数
     *
     * @param methodName       函数名
     * @param platformTemplate 具体的接口参数
     */
    @Override
    public Object callFunction(String methodName, Map<String, Object> platformTemplate) {
        // Dispatch by method name is left to PlatformWrapperInternal, and its result is returned
        // unchanged.
        return PlatformWrapperInternal.getInstance().callFunction(methodName, platformTemplate);
    }

    @Override
    public void onStart() {
        PlatformWrapperInternal.getInstance().onStart();
    }

    @Override
    public void onResume() {
        PlatformWrapperInternal.getInstance().onResume();
    }

    @Override
    public void onPause() {
        PlatformWrapperInternal.getInstance().onPause();
    }

    @Override
    public void onStop() {
        PlatformWrapperInternal.getInstance().onStop();
    }

    @Override
    public void onRestart() {
        PlatformWrapperInternal.getInstance().onRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        PlatformWrapperInternal.getInstance().onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PlatformWrapperInternal.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PlatformWrapperInternal.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PlatformWrapperInternal.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        PlatformWrapperInternal.getInstance().onDestroy();
    }

    @Override
    public WrapperLifecycleTemplate getWrapperLifecycleTemplate() {
        return null;
    }
}
