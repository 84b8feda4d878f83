package com.teltatra.sdk.allin.platform.splash.screenutil;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Lets an activity's window draw into the notch (display cutout) area, so a full-screen splash
 * covers the whole screen.
 */
public class NotchScreenManager {

    private static class InstanceImpl {
        private static final NotchScreenManager mInstance = new NotchScreenManager();
    }

    public static NotchScreenManager getInstance() {
        return InstanceImpl.mInstance;
    }

    private NotchScreenManager() {
    }

    /**
     * Android 9 and later: the short-edges cutout mode; earlier versions have no system notch
     * setting and are left as they are.
     */
    public void setDisplayInNotch(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
    }
}
