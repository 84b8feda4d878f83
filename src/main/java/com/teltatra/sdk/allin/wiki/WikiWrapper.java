package com.teltatra.sdk.allin.wiki;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.wrapper.BaseCoreWrapper;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.Map;

/**
 * Wiki SDK 封装
 */
public class WikiWrapper extends BaseCoreWrapper {

    /**
     * WikiWrapper 单例
     */
    private final static WikiWrapper wrapper = new WikiWrapper();
    /**
     * This is the only instance, since the constructor is private.
     */
    public static WikiWrapper getInstance() { return wrapper; }
    private WikiWrapper() {}

    /**
     * Every lifecycle call and function call is forwarded to this delegate, which holds the loaded
     * wiki plugin.
     */
    private final WikiWrapperInternal mInternal = new WikiWrapperInternal();

    /**
     * 获取 WrapperLifecycleTemplate 接口
     * @return WrapperLifecycleTemplate 接口
     */
    @Override
    public WrapperLifecycleTemplate getWrapperLifecycleTemplate() {
        return this.mInternal;
    }

    /**
     * 获取 wrapper 名称
     * @return 名称
     */
    @Override
    public String getWrapperName() {
        return "wrapper-wiki";
    }

    /**
     * 获取 wrapper 版本号
     * @return 版本
     */
    @Override
    public String getWrapperVersion() {
        return "3.6.0";
    }

    /**
     * 传入 context 信息
     * @param application 传入的application
     * @param context     传入的上下文对象
     */
    @Override
    public void attachBaseContext(Application application, Context context, String config) {
        // The base wrapper is attached first, then the delegate loads the plugins from the same
        // config.
        super.attachBaseContext(application, context, config);
        this.mInternal.attachBaseContext(application, context, config);
    }

    /**
     * Application.onCreate被调用时用于启动
     * @param context   上下文信息
     */
    @Override
    public void appOnCreate(Context context) {
        super.appOnCreate(context);
        this.mInternal.appOnCreate(context);
    }

    /**
     * wrapper init
     * @param params 配置参数
     * @param listener OnWrapperListener
     */
    @Override
    public void init(Map<String, String> params, OnWrapperListener listener) {
        super.init(params, listener);
        // This works only if attachBaseContext already loaded a plugin; otherwise the delegate
        // just logs an error.
        this.mInternal.init(params, listener);
    }

    /**
     * wrapper 调用接口函数
     * @param funcName   接口函数名
     * @param paramsMap  传入参数
     * @return  执行结果
     */
    @Override
    public Object callFunction(String funcName, Map<String, Object> paramsMap) {
        // The call goes straight to the delegate without going through the base class.
        return this.mInternal.callFunction(funcName, paramsMap);
    }
}
