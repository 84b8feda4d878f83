/*
 * Base class for Wiki plugins loaded by WikiWrapperInternal. A subclass supplies its name, its
 * version and its attachBaseContext handling. init only logs the name and version, and onAppCreate
 * does nothing unless overridden.
 */
package com.teltatra.sdk.allin.wiki;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

/**
 * 所有Wiki SDK的模板基类
 */
public abstract class WikiTemplate extends WrapperLifecycleTemplate {

    /**
     * 初始化wiki
     */
    public void init() {
        // getName and getVersion are called here, so subclasses must be able to answer them by the
        // time init runs.
        Flog.v("WikiTemplate", "init Wiki name:[" + getName() + "], version:[" + getVersion() + "]");
    }

    /**
     * 获取wiki名字
     */
    public abstract String getName();

    /**
     * 获取wiki版本
     */
    public abstract String getVersion();

    /**
     * @param application 传入的application
     * @param context     传入的上下文对象
     */
    public abstract void attachBaseContext(Application application, Context context, String wikiParams);

    /**
     * Application.onCreate被调用时用于启动
     * @param context
     */
    public void onAppCreate(Context context) {
    }

}
