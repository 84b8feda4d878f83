/*
 * Singleton privacy wrapper that passes each lifecycle call first to the base class and then to an
 * internal helper. On init it wraps the caller's listener, so every privacy result is handed to
 * that listener and then reported through PrivacyCallback. Template lookups and function calls
 * both go to the template object that the internal helper returns.
 */
package com.teltatra.sdk.allin.privacy;

import android.app.Application;
import android.content.Context;

import com.teltatra.sdk.allin.core.utils.ClassUtils;
import com.teltatra.sdk.allin.core.wrapper.WrapperLifecycleTemplate;
import com.teltatra.sdk.allin.core.wrapper.privacy.OnPrivacyWrapperListener;
import com.teltatra.sdk.allin.core.wrapper.privacy.PrivacyBaseWrapper;

import java.util.Map;

public class PrivacyWrapper extends PrivacyBaseWrapper {
    private static final PrivacyWrapper sInstance = new PrivacyWrapper();

    public static PrivacyWrapper getInstance() {
        return sInstance;
    }

    private final WrapperInternal mInternal = new WrapperInternal();

    private PrivacyWrapper() {
    }

    @Override
    public void attachBaseContext(Application application, Context base, String config) {
        // The base class handles the call first, then the internal helper gets the same three
        // arguments.
        super.attachBaseContext(application, base, config);
        mInternal.attachBaseContext(application, base, config);
    }

    @Override
    public void appOnCreate(Context context) {
        super.appOnCreate(context);
        mInternal.appOnCreate(context);
    }

    @Override
    public void init(Map<String, String> config, OnPrivacyWrapperListener listener) {
        // The wrapper listener is what the internal helper sees, so reporting happens even when
        // the caller's listener is null.
        OnPrivacyWrapperListener wrapperListener = new OnPrivacyWrapperListener() {
            @Override
            public void onNext(boolean isAgree) {
                // A null caller listener is allowed, and only the forward is skipped in that case.
                if (listener != null) {
                    listener.onNext(isAgree);
                }
                // Report the privacy result: 1 = agreed, 0 = not agreed
                PrivacyCallback.getInstance().privacyCallback(isAgree ? 1 : 0, "");
            }
        };
        mInternal.init(config, wrapperListener);
    }

    @Override
    public String getWrapperName() {
        return this.getClass().getName();
    }

    @Override
    public WrapperLifecycleTemplate getWrapperLifecycleTemplate() {
        // Returns whatever template the internal helper currently holds, which is the same object
        // callFunction dispatches to.
        return mInternal.getTemplateImp();
    }

    @Override
    public Object callFunction(String funcName, Map<String, Object> args) {
        // Hands the template, the "privacy" group name, the function name and its args to
        // ClassUtils.invoke and returns its result unchanged.
        return ClassUtils.invoke(mInternal.getTemplateImp(), "privacy", funcName, args);
    }

    @Override
    public String getWrapperVersion() {
        return "3.6.0";
    }
}
