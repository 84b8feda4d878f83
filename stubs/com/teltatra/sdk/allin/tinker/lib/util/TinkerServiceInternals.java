// Stand-in for Tinker's com.tencent.tinker.lib.util.TinkerServiceInternals (Tencent Tinker
// 1.9.15.x), relocated to com.teltatra.sdk.allin.tinker; only the member the SDK calls.
package com.teltatra.sdk.allin.tinker.lib.util;

import android.app.ActivityManager;
import android.content.Context;

import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerLog;

import java.util.List;

/**
 * The app's ":patch" process, where Tinker runs its patch service.
 */
public final class TinkerServiceInternals {
    private static final String TAG = "Tinker.ServiceInternals";
    private static final String PATCH_PROCESS_SUFFIX = ":patch";

    private TinkerServiceInternals() {
    }

    /**
     * Kills the app's ":patch" process if one runs. The stand-in patches in the app's own process,
     * so normally there is none.
     */
    public static void killTinkerPatchServiceProcess(Context context) {
        if (context == null) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        String patchProcessName = context.getPackageName() + PATCH_PROCESS_SUFFIX;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (patchProcessName.equals(info.processName)) {
                ShareTinkerLog.i(TAG, "kill patch process %d", info.pid);
                android.os.Process.killProcess(info.pid);
            }
        }
    }
}
