// Stand-in for Tinker's com.tencent.tinker.loader.app.TinkerApplication (Tencent Tinker 1.9.15.x),
// relocated to com.teltatra.sdk.allin.tinker; Tinker is not served here in the API the code calls.
// No dex or resources are swapped: the loader only reads the recorded patch, and the delegate is
// created and driven as Tinker does.
package com.teltatra.sdk.allin.tinker.loader.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;

import com.teltatra.sdk.allin.base.allinbase.entry.ApplicationLike;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareConstants;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareIntentUtil;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Application base that runs the loader named by string, then creates the delegate named by string
 * and forwards attachBaseContext and the lifecycle to it.
 */
public abstract class TinkerApplication extends Application {
    private static final String TAG = "Tinker.TinkerApplication";

    private final int tinkerFlags;
    private final String delegateClassName;
    private final String loaderClassName;
    private final boolean tinkerLoadVerifyFlag;

    private Intent tinkerResultIntent;
    private ApplicationLike applicationLike;

    protected TinkerApplication(int tinkerFlags, String delegateClassName,
                                String loaderClassName, boolean tinkerLoadVerifyFlag) {
        this.tinkerFlags = tinkerFlags;
        this.delegateClassName = delegateClassName;
        this.loaderClassName = loaderClassName;
        this.tinkerLoadVerifyFlag = tinkerLoadVerifyFlag;
    }

    public int getTinkerFlags() {
        return tinkerFlags;
    }

    public boolean isTinkerLoadVerifyFlag() {
        return tinkerLoadVerifyFlag;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        long startElapsedTime = SystemClock.elapsedRealtime();
        long startMillisTime = System.currentTimeMillis();
        loadTinker();
        applicationLike = createDelegate(startElapsedTime, startMillisTime);
        applicationLike.onBaseContextAttached(base);
    }

    /**
     * Runs the loader's tryLoad(TinkerApplication); a loader that can't be made gives a result
     * Intent with the reflection error, as Tinker does.
     */
    private void loadTinker() {
        try {
            Class<?> loaderClass = Class.forName(loaderClassName, false, getClassLoader());
            Method loadMethod = loaderClass.getMethod("tryLoad", TinkerApplication.class);
            Constructor<?> constructor = loaderClass.getConstructor();
            tinkerResultIntent = (Intent) loadMethod.invoke(constructor.newInstance(), this);
        } catch (Throwable e) {
            ShareTinkerLog.e(TAG, "load tinker by %s failed", loaderClassName, e);
            tinkerResultIntent = new Intent();
            ShareIntentUtil.setIntentReturnCode(tinkerResultIntent, ShareConstants.ERROR_LOAD_TINKER_IN_REFLECTION);
            tinkerResultIntent.putExtra(ShareIntentUtil.INTENT_PATCH_EXCEPTION, e);
        }
    }

    private ApplicationLike createDelegate(long startElapsedTime, long startMillisTime) {
        try {
            Class<?> delegateClass = Class.forName(delegateClassName, false, getClassLoader());
            Constructor<?> constructor = delegateClass.getConstructor(Application.class, int.class,
                    boolean.class, long.class, long.class, Intent.class);
            return (ApplicationLike) constructor.newInstance(this, tinkerFlags, tinkerLoadVerifyFlag,
                    startElapsedTime, startMillisTime, tinkerResultIntent);
        } catch (Throwable e) {
            // This stub wraps the failure in an IllegalStateException, unlike Tinker, which throws
            // its own TinkerRuntimeException, so a catch written for that type does not see this
            // one.
            throw new IllegalStateException("createDelegate failed: " + delegateClassName, e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (applicationLike != null) {
            applicationLike.onCreate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (applicationLike != null) {
            applicationLike.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (applicationLike != null) {
            applicationLike.onLowMemory();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (applicationLike != null) {
            applicationLike.onTrimMemory(level);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (applicationLike != null) {
            applicationLike.onTerminate();
        }
    }
}
