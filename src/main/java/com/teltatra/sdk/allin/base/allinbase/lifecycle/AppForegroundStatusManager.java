package com.teltatra.sdk.allin.base.allinbase.lifecycle;

import android.app.Activity;
import android.os.SystemClock;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app goes to the foreground (its first activity starts) or to the
 * background (its last started activity stops), by counting started activities.
 */
public class AppForegroundStatusManager {

    private static final String TAG = "AppForegroundStatusManager";

    /**
     * appUjType: the first time the app comes to the foreground in this process.
     */
    public static final int UJ_TYPE_LAUNCH = 1;
    /**
     * appUjType: the app comes back from the background.
     */
    public static final int UJ_TYPE_RETURN = 2;
    /**
     * appUjType: the app goes to the background.
     */
    public static final int UJ_TYPE_BACKGROUND = 3;

    public interface AppForegroundChangeListener {
        /**
         * @param foregroundDurationInMills on going to the background, how long the app was in the
         *                                  foreground; 0 on coming to the foreground
         * @param activity                  the activity that started or stopped
         */
        void onForegroundChanged(boolean isInForeground, int appUjType, long foregroundDurationInMills,
                                 Activity activity);
    }

    private final List<AppForegroundChangeListener> mListeners = new CopyOnWriteArrayList<>();

    private int mStartedCount;

    private boolean mHasBeenForeground;

    private long mForegroundSince;

    private static class Holder {
        private static final AppForegroundStatusManager INSTANCE = new AppForegroundStatusManager();
    }

    public static AppForegroundStatusManager getInstance() {
        return Holder.INSTANCE;
    }

    private AppForegroundStatusManager() {
        ActivityLifeCycleManager.ins().addActivityLifeCycleListener(new ActivityLifeCycleListenerImpl() {
            @Override
            public void onStart(Activity activity) {
                onActivityStarted(activity);
            }

            @Override
            public void onStop(Activity activity) {
                onActivityStopped(activity);
            }
        });
    }

    public void registerForegroundChangeListener(AppForegroundChangeListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterForegroundChangeListener(AppForegroundChangeListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    private void onActivityStarted(Activity activity) {
        mStartedCount++;
        if (mStartedCount != 1) {
            return;
        }
        int type = mHasBeenForeground ? UJ_TYPE_RETURN : UJ_TYPE_LAUNCH;
        mHasBeenForeground = true;
        mForegroundSince = SystemClock.elapsedRealtime();
        Flog.d(TAG, "app in foreground, type " + type);
        for (AppForegroundChangeListener listener : mListeners) {
            listener.onForegroundChanged(true, type, 0, activity);
        }
    }

    private void onActivityStopped(Activity activity) {
        if (mStartedCount == 0) {
            return;
        }
        mStartedCount--;
        if (mStartedCount != 0) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - mForegroundSince;
        Flog.d(TAG, "app in background after " + duration + " ms");
        for (AppForegroundChangeListener listener : mListeners) {
            listener.onForegroundChanged(false, UJ_TYPE_BACKGROUND, duration, activity);
        }
    }
}
