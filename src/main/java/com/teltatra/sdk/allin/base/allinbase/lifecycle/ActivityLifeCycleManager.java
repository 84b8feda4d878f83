package com.teltatra.sdk.allin.base.allinbase.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the app's activities (the game's main activity, the last one created or resumed, and all
 * alive ones) through ActivityLifecycleCallbacks, and hands every lifecycle event to the
 * registered listeners. Events the platform callbacks lack (results, new intents, configuration
 * changes, restarts, keys) come in through the relays the activities call.
 */
public class ActivityLifeCycleManager {

    private static final String TAG = "ActivityLifeCycleManager";

    private final List<ActivityLifeCycleListenerImpl> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Alive activities, oldest first.
     */
    private final List<Activity> mActivityList = new CopyOnWriteArrayList<>();

    private WeakReference<Activity> mMainActivity;

    private WeakReference<Activity> mLastActivity;

    private Application mApplication;

    private static class Holder {
        private static final ActivityLifeCycleManager INSTANCE = new ActivityLifeCycleManager();
    }

    public static ActivityLifeCycleManager ins() {
        return Holder.INSTANCE;
    }

    private ActivityLifeCycleManager() {
    }

    /**
     * Starts tracking; later calls with the same application do nothing.
     */
    public synchronized void register(Application application) {
        if (application == null || application == mApplication) {
            return;
        }
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(mCallbacks);
        }
        mApplication = application;
        application.registerActivityLifecycleCallbacks(mCallbacks);
        // Counts started activities from now on, so the foreground state is right whenever it is
        // first asked for.
        AppForegroundStatusManager.getInstance();
        Flog.d(TAG, "register");
    }

    /**
     * The game's activity, as set by the SDK; null once it is destroyed.
     */
    public Activity getMainActivity() {
        return mMainActivity == null ? null : mMainActivity.get();
    }

    public void setMainActivity(Activity activity) {
        mMainActivity = activity == null ? null : new WeakReference<>(activity);
        if (activity != null) {
            addActivity(activity);
            mLastActivity = new WeakReference<>(activity);
        }
    }

    /**
     * The activity created or resumed last that is still alive.
     */
    public Activity getLastActivity() {
        return mLastActivity == null ? null : mLastActivity.get();
    }

    /**
     * A copy of the alive activities, oldest first.
     */
    public List<Activity> getActivityList() {
        return new ArrayList<>(mActivityList);
    }

    public void addActivityLifeCycleListener(ActivityLifeCycleListenerImpl listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeActivityLifeCycleListener(ActivityLifeCycleListenerImpl listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        for (ActivityLifeCycleListenerImpl listener : mListeners) {
            listener.onNewIntent(activity, intent);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityLifeCycleListenerImpl listener : mListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {
        for (ActivityLifeCycleListenerImpl listener : mListeners) {
            listener.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        for (ActivityLifeCycleListenerImpl listener : mListeners) {
            listener.onConfigurationChanged(activity, newConfig);
        }
    }

    public void onRestart(Activity activity) {
        for (ActivityLifeCycleListenerImpl listener : mListeners) {
            listener.onRestart(activity);
        }
    }

    /**
     * True when a listener took the key; the listeners after it do not hear it.
     */
    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        for (ActivityLifeCycleListenerImpl listener : mListeners) {
            if (listener.onKeyDown(activity, keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    private void addActivity(Activity activity) {
        if (!mActivityList.contains(activity)) {
            mActivityList.add(activity);
        }
    }

    private final Application.ActivityLifecycleCallbacks mCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            addActivity(activity);
            mLastActivity = new WeakReference<>(activity);
            for (ActivityLifeCycleListenerImpl listener : mListeners) {
                listener.onCreate(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            for (ActivityLifeCycleListenerImpl listener : mListeners) {
                listener.onStart(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mLastActivity = new WeakReference<>(activity);
            for (ActivityLifeCycleListenerImpl listener : mListeners) {
                listener.onResume(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (ActivityLifeCycleListenerImpl listener : mListeners) {
                listener.onPause(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (ActivityLifeCycleListenerImpl listener : mListeners) {
                listener.onStop(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mActivityList.remove(activity);
            if (getMainActivity() == activity) {
                mMainActivity = null;
            }
            // The last activity falls back to the newest one still alive.
            if (getLastActivity() == activity) {
                int size = mActivityList.size();
                mLastActivity = size == 0 ? null : new WeakReference<>(mActivityList.get(size - 1));
            }
            for (ActivityLifeCycleListenerImpl listener : mListeners) {
                listener.onDestroy(activity);
            }
        }
    };
}
