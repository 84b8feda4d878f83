package com.teltatra.sdk.allin.base.allinbase.sourcelib.notchscreentool;

import android.app.Activity;

/**
 * Notch (display cutout) support, after the NotchScreenTool library: its info carries the notch
 * height and the system bar heights instead of the cutout rectangles.
 */
public interface INotchScreen {

    /**
     * Measures once the activity's window is attached and answers on the main thread.
     */
    void getNotchInfo(Activity activity, NotchScreenCallback callback);

    interface NotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }

    /**
     * Sizes in pixels; notchHeight is 0 when the device has no notch.
     */
    class NotchScreenInfo {
        public int notchHeight;
        public int statusBarHeight;
        public int navigationBarHeight;

        @Override
        public String toString() {
            return "NotchScreenInfo{notchHeight=" + notchHeight
                    + ", statusBarHeight=" + statusBarHeight
                    + ", navigationBarHeight=" + navigationBarHeight + "}";
        }
    }
}
