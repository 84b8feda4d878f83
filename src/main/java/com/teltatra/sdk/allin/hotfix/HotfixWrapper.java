/*
 * A single-instance hotfix module wrapper forwards the framework's attach, appOnCreate, init, impl
 * list and function calls to one HotfixWrapperInternal. That internal object holds the loaded
 * hotfix plugins.
 */
package com.teltatra.sdk.allin.hotfix;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.wrapper.BaseCoreWrapper;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.List;
import java.util.Map;

public class HotfixWrapper extends BaseCoreWrapper {
    private static final HotfixWrapper sInstance = new HotfixWrapper();

    public static HotfixWrapper getInstance() {
        return sInstance;
    }

    public final static String TAG = "Hotfix-Wrapper";
    private final HotfixWrapperInternal mInternal = new HotfixWrapperInternal();

    private HotfixWrapper() {
    }

    /**
     * The base class is attached before the internal object reads the config and loads plugins.
     */
    @Override
    public void attachBaseContext(Application application, Context context, String config) {
        super.attachBaseContext(application, context, config);
        mInternal.attachBaseContext(application, context, config);
    }

    /**
     * Only the internal object runs here; the base class's appOnCreate is not called.
     */
    @Override
    public void appOnCreate(Context context) {
        mInternal.appOnCreate(context);
    }

    @Override
    public void init(Map<String, String> params, OnWrapperListener listener) {
        mInternal.init(params, listener);
    }

    /**
     * No single template is exposed; the loaded plugins come from getImplList.
     */
    @Override
    public WrapperLifecycleTemplate getWrapperLifecycleTemplate() {
        return null;
    }

    /**
     * Reports the fully qualified class name, com.teltatra.sdk.allin.hotfix.HotfixWrapper.
     */
    @Override
    public String getWrapperName() {
        return getClass().getName();
    }

    @Override
    public String getWrapperVersion() {
        return "0.0.1";
    }

    @Override
    public List<WrapperLifecycleTemplate> getImplList() {
        return mInternal.getImplList();
    }

    /**
     *
     * @param funcName the name of func
     * @param params   the param of func
     * @return the result of func
     */
    @Override
    public Object callFunction(String funcName, Map<String, Object> params) {
        return mInternal.callFunction(funcName, params);
    }
}
