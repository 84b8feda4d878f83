// Stand-in for Tinker's com.tencent.tinker.entry.ApplicationLike (Tencent Tinker 1.9.15.x), moved
// into the SDK's base package; Tinker is not served here in the API the code calls. Only what the
// SDK and the Tinker stand-in call.
package com.teltatra.sdk.allin.base.allinbase.entry;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * The application delegate that TinkerApplication creates by class name and forwards its lifecycle
 * to. The lifecycle methods do nothing here; subclasses override them.
 */
public abstract class ApplicationLike {
    private final Application application;
    private final int tinkerFlags;
    private final Intent tinkerResultIntent;

    /**
     * The verify flag and the two start times are part of Tinker's constructor shape; the loader
     * takes the flag from TinkerApplication, and the stand-in has no use for the times.
     */
    public ApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                           long applicationStartElapsedTime, long applicationStartMillisTime,
                           Intent tinkerResultIntent) {
        this.application = application;
        this.tinkerFlags = tinkerFlags;
        this.tinkerResultIntent = tinkerResultIntent;
    }

    public Application getApplication() {
        return application;
    }

    public int getTinkerFlags() {
        return tinkerFlags;
    }

    /**
     * The loader's result: return code, versions and cost of the start-up patch load.
     */
    public Intent getTinkerResultIntent() {
        return tinkerResultIntent;
    }

    public void onBaseContextAttached(Context base) {
    }

    public void onCreate() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onLowMemory() {
    }

    public void onTrimMemory(int level) {
    }

    public void onTerminate() {
    }
}
