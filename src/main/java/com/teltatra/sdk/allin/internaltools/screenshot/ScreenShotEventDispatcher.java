package com.teltatra.sdk.allin.internaltools.screenshot;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

/**
 * Hands the screenshots ScreenShotListenManager detects to the one listener set, on the main
 * thread.
 */
public class ScreenShotEventDispatcher {

    private static final String TAG = "ScreenShotEventDispatcher";

    private static final ScreenShotEventDispatcher sInstance = new ScreenShotEventDispatcher();

    private volatile ScreenShotListener mListener;

    /**
     * The one dispatcher (the name is historical: every call returns the same instance).
     */
    public static ScreenShotEventDispatcher newInstance() {
        return sInstance;
    }

    private ScreenShotEventDispatcher() {
    }

    public void setScreenShotConfigListener(ScreenShotListener listener) {
        mListener = listener;
    }

    public void stopScreenShotConfigListener() {
        mListener = null;
    }

    void dispatch(String uri) {
        ScreenShotListener listener = mListener;
        if (listener == null) {
            Flog.d(TAG, "screenshot without listener: " + uri);
            return;
        }
        listener.onShot(uri == null ? "" : uri);
    }
}
