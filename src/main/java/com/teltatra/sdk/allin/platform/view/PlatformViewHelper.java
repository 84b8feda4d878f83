package com.teltatra.sdk.allin.platform.view;

import android.app.Activity;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;
import com.teltatra.sdk.allin.platform.PlatformCallback;

/**
 * Shows the platform module's own views over the game.
 */
public class PlatformViewHelper {

    private static final String TAG = "PlatformViewHelper";

    /**
     * Answered to exit when there is no live game activity to show the exit view on.
     */
    public static final int CODE_EXIT_NO_ACTIVITY = 11504;

    private static class InstanceImpl {
        private static final PlatformViewHelper mInstance = new PlatformViewHelper();
    }

    public static PlatformViewHelper getInstance() {
        return InstanceImpl.mInstance;
    }

    private PlatformViewHelper() {
    }

    /**
     * The SDK's exit view: the player confirms (exit callback 1) or stays (10001).
     */
    public void showExitView(Activity activity) {
        if (!NoneUtil.isValidActivity(activity)) {
            Flog.e(TAG, "showExitView: no valid activity");
            PlatformCallback.getInstance().exitCallback(CODE_EXIT_NO_ACTIVITY, "退出app时activity异常");
            return;
        }
        KwaiFrameViewManager.getInstance().add(activity, new ExitGameView(null));
    }
}
