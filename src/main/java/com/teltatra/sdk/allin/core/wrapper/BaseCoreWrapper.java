/*
 * Gives every module wrapper a common shape. BaseWrapperManager calls attachBaseContext, then
 * appOnCreate, then init, and these store the application, context, module config and listener in
 * protected fields for subclasses. Subclasses supply the name, version, function dispatch and a
 * lifecycle template. Each lifecycle hook is forwarded to every template in getImplList, so a
 * subclass returning several plugins there makes all of them receive the game activity's events,
 * in list order.
 */
package com.teltatra.sdk.allin.core.wrapper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.teltatra.sdk.allin.core.base.OnWrapperListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of every module's wrapper, created by BaseWrapperManager from the module table. The game
 * activity's lifecycle reaches each plugin of the module (getImplList).
 */
public abstract class BaseCoreWrapper {

    protected Application mApplication;

    protected Context mContext;

    /**
     * JSON text of the module's table entry; null until attachBaseContext runs.
     */
    protected String mConfig;

    /**
     * Set only by init. BaseWrapperManager never calls this init on a PrivacyBaseWrapper, so there
     * it stays null unless the subclass sets it.
     */
    protected OnWrapperListener mWrapperListener;

    /**
     * @param config the module's entry of the module table, as JSON text
     */
    public void attachBaseContext(Application application, Context context, String config) {
        mApplication = application;
        mContext = context;
        mConfig = config;
    }

    public void appOnCreate(Context context) {
        // Replaces the context stored by attachBaseContext with the one given at app creation.
        mContext = context;
    }

    public void init(Map<String, String> params, OnWrapperListener listener) {
        mWrapperListener = listener;
    }

    public abstract WrapperLifecycleTemplate getWrapperLifecycleTemplate();

    public abstract String getWrapperName();

    public abstract String getWrapperVersion();

    public abstract Object callFunction(String funcName, Map<String, Object> params);

    /**
     * The module's plugins: by default its one template, if it has one.
     */
    public List<WrapperLifecycleTemplate> getImplList() {
        // A fresh list is built on every call, and every lifecycle hook calls this, so the
        // template getter runs once per forwarded event. A null template gives an empty list, and
        // the hooks then do nothing.
        List<WrapperLifecycleTemplate> list = new ArrayList<>();
        WrapperLifecycleTemplate template = getWrapperLifecycleTemplate();
        if (template != null) {
            list.add(template);
        }
        return list;
    }

    public void onStart() {
        // Plugins get the event in getImplList order; an exception thrown by one plugin stops the
        // plugins after it from getting that event.
        for (WrapperLifecycleTemplate impl : getImplList()) {
            impl.onStart();
        }
    }

    public void onResume() {
        for (WrapperLifecycleTemplate impl : getImplList()) {
            impl.onResume();
        }
    }

    public void onPause() {
        for (WrapperLifecycleTemplate impl : getImplList()) {
            impl.onPause();
        }
    }

    public void onStop() {
        for (WrapperLifecycleTemplate impl : getImplList()) {
            impl.onStop();
        }
    }

    public void onRestart() {
        for (WrapperLifecycleTemplate impl : getImplList()) {
            impl.onRestart();
        }
    }

    public void onNewIntent(Intent intent) {
        for (WrapperLifecycleTemplate impl : getImplList()) {
            impl.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WrapperLifecycleTemplate impl : getImplList()) {
            impl.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (WrapperLifecycleTemplate impl : getImplList()) {
            impl.onConfigurationChanged(newConfig);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (WrapperLifecycleTemplate impl : getImplList()) {
            impl.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onDestroy() {
        for (WrapperLifecycleTemplate impl : getImplList()) {
            impl.onDestroy();
        }
    }
}
