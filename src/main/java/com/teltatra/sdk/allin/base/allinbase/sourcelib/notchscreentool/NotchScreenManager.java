package com.teltatra.sdk.allin.base.allinbase.sourcelib.notchscreentool;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ScreenUtils;

/**
 * Notch support for every device through the platform DisplayCutout API (Android 9 and later);
 * older systems report no notch.
 */
public class NotchScreenManager implements INotchScreen {
    private static final String TAG = "NotchScreenManager";

    private static class Holder {
        private static final NotchScreenManager INSTANCE = new NotchScreenManager();
    }

    public static NotchScreenManager getInstance() {
        return Holder.INSTANCE;
    }

    private NotchScreenManager() {
    }

    /**
     * The insets are only known once the decor view is attached, so the measurement is posted to
     * it. A null activity or window answers null at once.
     */
    @Override
    public void getNotchInfo(final Activity activity, final NotchScreenCallback callback) {
        if (callback == null) {
            return;
        }
        if (activity == null || activity.getWindow() == null) {
            callback.onResult(null);
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        decorView.post(() -> {
            NotchScreenInfo info = new NotchScreenInfo();
            info.statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
            info.navigationBarHeight = ScreenUtils.getNavigationBarHeight(activity);
            info.notchHeight = getNotchHeight(decorView);
            Flog.d(TAG, "getNotchInfo: " + info);
            callback.onResult(info);
        });
    }

    /**
     * The cutout's depth: the largest safe inset it asks for, whatever side it is on.
     */
    private int getNotchHeight(View decorView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        WindowInsets insets = decorView.getRootWindowInsets();
        if (insets == null) {
            return 0;
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout == null) {
            return 0;
        }
        return Math.max(Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()),
                Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
    }

    /**
     * Android 9 and later: the window draws into the short-edge cutout; earlier versions have no
     * system notch setting and are left as they are.
     */
    public void setDisplayInNotch(Activity activity) {
        if (activity == null || activity.getWindow() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(attributes);
    }
}
