/*
 * Watches for screenshots while the game runs and passes each one on once. startListen registers
 * content observers on the internal and external image collections and, through the lifecycle
 * listener, keeps a screen capture callback on the resumed activity; stopListen undoes both. A
 * gallery change starts a background query of the newest image, which counts only when it is
 * recent and its path or name contains a keyword. A capture callback reports an empty shot.
 * onShot, under the instance lock, drops repeats and pairs a capture report with a gallery report
 * of the same moment, then dispatches on the UI thread.
 */
package com.teltatra.sdk.allin.internaltools.screenshot;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleListenerImpl;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;

import java.util.Locale;

/**
 * Detects screenshots: a new picture in the gallery whose path or name reads like a screenshot
 * and that was added moments ago (reading the gallery needs the media permission the game asks
 * for), and from Android 14 the system's screen capture callback on the activity on top (needs
 * DETECT_SCREEN_CAPTURE in the manifest). Each detection goes to ScreenShotEventDispatcher once.
 */
public class ScreenShotListenManager {

    private static final String TAG = "ScreenShotListenManager";

    /**
     * Only pictures added this recently count as a screenshot just taken.
     */
    private static final long MAX_AGE_MS = 10_000;

    /**
     * Matched against the lowercased path plus display name, so "Screenshot_123.png" matches
     * "screenshot". The last two entries are Chinese words for a screenshot.
     */
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot", "screencapture", "screen_capture",
            "screen-capture", "screen capture", "screencap", "screen_cap", "screen-cap", "screen cap",
            "截屏", "截图"
    };

    private static final ScreenShotListenManager sInstance = new ScreenShotListenManager();

    /**
     * A main-thread handler, so the media observers' onChange runs on the main thread; the query
     * itself is moved off it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ContentObserver mInternalObserver;
    private ContentObserver mExternalObserver;
    /**
     * The last gallery shot that was notified or paired, used to drop repeats. It is "" after an
     * unpaired capture report.
     */
    private String mLastShot;
    /**
     * The time of the last notified report while it waits for its partner, and 0 when none waits.
     * mUnpairedFromCapture records which source that report came from.
     */
    private long mUnpairedTime;
    private boolean mUnpairedFromCapture;
    /**
     * Read and written under this instance's lock, including through isListening.
     */
    private boolean mListening;
    /**
     * The activity holding the capture callback, and the callback itself stored as Object and cast
     * back on unregister. Both are set and cleared together.
     */
    private Activity mCaptureActivity;
    private Object mCaptureCallback;

    private final ActivityLifeCycleListenerImpl mActivityListener = new ActivityLifeCycleListenerImpl() {
        @Override
        public void onResume(Activity activity) {
            // Each resumed activity takes over the capture callback.
            registerCapture(activity);
        }

        @Override
        public void onPause(Activity activity) {
            // Only the holder's pause unregisters; a pause of any other activity leaves the
            // callback in place.
            if (activity == mCaptureActivity) {
                unregisterCapture();
            }
        }
    };

    /**
     * The one manager (the name is historical: every call returns the same instance).
     */
    public static ScreenShotListenManager newInstance() {
        return sInstance;
    }

    private ScreenShotListenManager() {
    }

    public synchronized void startListen() {
        // Repeated starts are ignored, so the observers are never registered twice.
        if (mListening) {
            return;
        }
        Context context = AllinBaseManager.getInstance().getContext();
        if (context == null) {
            Flog.e(TAG, "startListen: no context");
            return;
        }
        // Set before registering, so a report arriving right away already passes onShot's
        // mListening check.
        mListening = true;
        ContentResolver resolver = context.getContentResolver();
        mInternalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        mExternalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // notifyForDescendants is true, so inserts under the collection uri also trigger onChange.
        resolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mInternalObserver);
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mExternalObserver);
        ActivityLifeCycleManager.ins().addActivityLifeCycleListener(mActivityListener);
        // The activity from getLastActivity may have resumed before the listener was added, so it
        // is registered explicitly on the UI thread.
        final Activity top = ActivityLifeCycleManager.ins().getLastActivity();
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                registerCapture(top);
            }
        });
        Flog.d(TAG, "startListen");
    }

    public synchronized void stopListen() {
        if (!mListening) {
            return;
        }
        // Cleared first, so reports still in flight are dropped by onShot's check.
        mListening = false;
        Context context = AllinBaseManager.getInstance().getContext();
        if (context != null) {
            ContentResolver resolver = context.getContentResolver();
            resolver.unregisterContentObserver(mInternalObserver);
            resolver.unregisterContentObserver(mExternalObserver);
        }
        mInternalObserver = null;
        mExternalObserver = null;
        ActivityLifeCycleManager.ins().removeActivityLifeCycleListener(mActivityListener);
        // The capture callback is removed later, on the UI thread.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                unregisterCapture();
            }
        });
        Flog.d(TAG, "stopListen");
    }

    public synchronized boolean isListening() {
        return mListening;
    }

    /**
     * Android 14+: the system tells the activity on top about screenshots of it.
     */
    private void registerCapture(Activity activity) {
        // Does nothing before API 34, when not listening, or when this activity already holds the
        // callback, so repeated resumes do not register again.
        if (Build.VERSION.SDK_INT < 34 || activity == null || !isListening() || activity == mCaptureActivity) {
            return;
        }
        // At most one activity holds the callback, so the previous holder is released first.
        unregisterCapture();
        try {
            Activity.ScreenCaptureCallback callback = new Activity.ScreenCaptureCallback() {
                @Override
                public void onScreenCaptured() {
                    onShot("");
                }
            };
            // The callback runs on the activity's main executor. It gets no path, so it reports an
            // empty shot.
            activity.registerScreenCaptureCallback(activity.getMainExecutor(), callback);
            // Recorded only after registration succeeded, so a failed attempt leaves nothing to
            // unregister.
            mCaptureActivity = activity;
            mCaptureCallback = callback;
        } catch (Throwable e) {
            // Without DETECT_SCREEN_CAPTURE only the gallery is watched.
            Flog.w(TAG, "registerScreenCaptureCallback: " + e.getMessage());
        }
    }

    private void unregisterCapture() {
        if (Build.VERSION.SDK_INT < 34 || mCaptureActivity == null) {
            return;
        }
        try {
            mCaptureActivity.unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) mCaptureCallback);
        } catch (Throwable e) {
            Flog.w(TAG, "unregisterScreenCaptureCallback: " + e.getMessage());
        }
        // Cleared even when unregistering threw, so the next activity can register.
        mCaptureActivity = null;
        mCaptureCallback = null;
    }

    private void checkNewestImage(final Uri contentUri) {
        // The provider query runs on a worker thread rather than the main thread where onChange
        // arrives.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                String shot = findScreenShot(contentUri);
                if (shot != null) {
                    onShot(shot);
                }
            }
        });
    }

    /**
     * The newest picture of the collection when it is a screenshot just taken; else null.
     */
    private String findScreenShot(Uri contentUri) {
        Context context = AllinBaseManager.getInstance().getContext();
        if (context == null) {
            return null;
        }
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};
        try (Cursor cursor = context.getContentResolver().query(contentUri, columns, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
            // DATE_ADDED is in seconds, hence the multiplication by 1000 below.
            long addedSeconds = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            // The row is rejected when its age differs from now by more than 10 s in either
            // direction. Added 3 s ago passes; added 12 s ago does not.
            if (Math.abs(System.currentTimeMillis() - addedSeconds * 1000) > MAX_AGE_MS) {
                return null;
            }
            String text = ((data == null ? "" : data) + " " + (name == null ? "" : name)).toLowerCase(Locale.ROOT);
            for (String keyword : KEYWORDS) {
                if (text.contains(keyword)) {
                    // Returns the file path when the provider has one, and otherwise the
                    // collection uri with the row id appended, such as ".../42".
                    return TextUtils.isEmpty(data) ? Uri.withAppendedPath(contentUri, String.valueOf(id)).toString() : data;
                }
            }
        } catch (Exception e) {
            // No media permission, or no media provider.
            Flog.w(TAG, "query " + contentUri + " failed: " + e.getMessage());
        }
        return null;
    }

    private void onShot(String shot) {
        synchronized (this) {
            if (!mListening) {
                return;
            }
            // The gallery reports a new picture several times while it is written.
            if (!TextUtils.isEmpty(shot) && shot.equals(mLastShot)) {
                // A gallery shot equal to mLastShot is dropped. An empty capture shot never
                // matches because of the isEmpty test.
                return;
            }
            // The capture callback and the gallery both report the same screenshot: notify once.
            long now = SystemClock.elapsedRealtime();
            boolean fromCapture = TextUtils.isEmpty(shot);
            // Worked case: a capture report at t=0 is notified and recorded as from capture. A
            // gallery path at t=2 s comes from the other source within 10 s, so it is swallowed,
            // the record is reset and the path becomes mLastShot, which also drops later reports
            // of it. Two captures 5 s apart come from the same source, so both notify.
            if (mUnpairedTime != 0 && fromCapture != mUnpairedFromCapture && now - mUnpairedTime <= MAX_AGE_MS) {
                mUnpairedTime = 0;
                if (!fromCapture) {
                    mLastShot = shot;
                }
                return;
            }
            // Otherwise this report is notified and waits up to 10 s for its partner from the
            // other source.
            mUnpairedTime = now;
            mUnpairedFromCapture = fromCapture;
            mLastShot = shot;
        }
        Flog.d(TAG, "screenshot: " + shot);
        // Dispatched outside the lock, on the UI thread, so the listener runs on the main thread.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                ScreenShotEventDispatcher.newInstance().dispatch(shot);
            }
        });
    }

    private class MediaObserver extends ContentObserver {
        private final Uri mContentUri;

        MediaObserver(Uri contentUri) {
            // Built on the main-thread handler, so onChange is delivered there.
            super(mHandler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Every change, including repeats while a file is written, starts a fresh query;
            // onShot filters out the duplicates.
            checkNewestImage(mContentUri);
        }
    }
}
