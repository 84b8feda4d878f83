package com.teltatra.sdk.allin.core.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;

import java.lang.ref.WeakReference;

/**
 * Knows the game's activity, the activity on top and whether the app is in the foreground.
 */
public class ActivityStackManager {

    private WeakReference<Activity> mGameActivity;

    private int mStartedCount = 0;

    private boolean mCallbacksRegistered = false;

    private static class InstanceImpl {
        private static final ActivityStackManager mInstance = new ActivityStackManager();
    }

    private ActivityStackManager() {
    }

    public static ActivityStackManager getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * Called from the game activity's onCreate, so its own onStart is counted from here on.
     */
    public void setGameActivity(Activity activity) {
        mGameActivity = new WeakReference<>(activity);
        if (!mCallbacksRegistered && activity != null) {
            mCallbacksRegistered = true;
            activity.getApplication().registerActivityLifecycleCallbacks(new StartCounter());
        }
    }

    public Activity getGameActivity() {
        return mGameActivity == null ? null : mGameActivity.get();
    }

    /**
     * The last activity that was resumed, else the game activity.
     */
    public Activity getTopActivity() {
        Activity last = ActivityLifeCycleManager.ins().getLastActivity();
        return last != null ? last : getGameActivity();
    }

    public boolean isForeground() {
        return mStartedCount > 0;
    }

    private class StartCounter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            mStartedCount++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (mStartedCount > 0) {
                mStartedCount--;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
