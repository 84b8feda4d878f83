package com.teltatra.sdk.allin.core.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Knows the game's activity, the activity on top and whether the app is in the foreground.
 */
public class ActivityStackManager {

    private WeakReference<Activity> mGameActivity;

    // The activities started and not yet stopped; one started before the game (the launcher) and
    // stopped after it is not counted.
    private final Set<Activity> mStarted = Collections.newSetFromMap(new WeakHashMap<>());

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
        return !mStarted.isEmpty();
    }

    private class StartCounter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            mStarted.add(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStarted.remove(activity);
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
