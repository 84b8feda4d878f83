/*
 * Routes the application's two start-up steps into the SDK: first the base context when it is
 * attached, then the application's onCreate. Each step reaches the SDK only after the parent class
 * has run its own.
 */
package com.teltatra.sdk.allin.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.teltatra.sdk.allin.base.allinbase.entry.ApplicationLike;

/**
 * The application delegate that the Tinker loader creates: hands the app's start-up to the SDK.
 */
public class AllinSDKApplicationLike extends ApplicationLike {

    public AllinSDKApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                                   long applicationStartElapsedTime, long applicationStartMillisTime,
                                   Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime,
                applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // Runs after super, so the parent's handling of the base context is finished before the
        // SDK receives it.
        AllinSDKInternal.getInstance().attachBaseContext(getApplication(), base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Also runs after super, so the parent's onCreate work is done before the SDK's
        // application start-up.
        AllinSDKInternal.getInstance().appOnCreate(getApplication());
    }
}
