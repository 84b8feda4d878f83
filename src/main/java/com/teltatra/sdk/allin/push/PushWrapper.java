/*
 * Singleton push wrapper that forwards lifecycle calls to PushWrapperInternal after the base
 * class. Note that appOnCreate maps to the helper's onAppCreate. The helper itself is returned as
 * the lifecycle template, and its impl list is exposed. callFunction sends two notification names
 * to dedicated helper methods and every other name to the helper's generic callFunction.
 */
package com.teltatra.sdk.allin.push;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.base.OnWrapperListener;
import com.teltatra.sdk.allin.core.wrapper.BaseCoreWrapper;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;

import java.util.List;
import java.util.Map;

public class PushWrapper extends BaseCoreWrapper {
    /**
     * Uses the internal helper's simple class name, so log lines from both classes share one tag.
     */
    public final static String TAG = PushWrapperInternal.class.getSimpleName();
    private static final PushWrapper sInstance = new PushWrapper();

    public static PushWrapper getInstance() {
        return sInstance;
    }

    private final PushWrapperInternal mInternal = new PushWrapperInternal();

    private PushWrapper() {
    }

    @Override
    public void attachBaseContext(Application application, Context base, String config) {
        super.attachBaseContext(application, base, config);
        mInternal.attachBaseContext(application, base, config);
    }

    @Override
    public void appOnCreate(Context context) {
        super.appOnCreate(context);
        mInternal.onAppCreate(context);
    }

    @Override
    public WrapperLifecycleTemplate getWrapperLifecycleTemplate() {
        // Unlike the privacy wrapper, the helper object itself serves as the template.
        return mInternal;
    }

    @Override
    public void init(Map<String, String> config, OnWrapperListener listener) {
        mInternal.init(config, listener);
    }

    @Override
    public Object callFunction(String funcName, Map<String, Object> args) {
        Flog.d(TAG, "callFunction funcName:" + funcName);
        // For example, "requestNotificationPermission" goes to the dedicated method, while a name
        // such as "foo" falls through to the generic branch.
        if ("areNotificationsEnabled".equals(funcName)) {
            mInternal.areNotificationsEnabled(args);
        } else if ("requestNotificationPermission".equals(funcName)) {
            mInternal.requestNotificationPermission(args);
        } else {
            mInternal.callFunction(funcName, args);
        }
        // Returns null on every branch, so a caller gets no value back from this method whichever
        // function ran.
        return null;
    }

    @Override
    public List<WrapperLifecycleTemplate> getImplList() {
        return mInternal.getImplList();
    }

    @Override
    public String getWrapperName() {
        return "wrapper-push";
    }

    @Override
    public String getWrapperVersion() {
        return "3.6.0";
    }
}
