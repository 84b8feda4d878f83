// Stand-in for Tinker's com.tencent.tinker.lib.tinker.TinkerInstaller (Tencent Tinker 1.9.15.x),
// relocated to com.teltatra.sdk.allin.tinker; only the members the SDK calls.
package com.teltatra.sdk.allin.tinker.lib.tinker;

import android.content.Context;

import com.teltatra.sdk.allin.base.allinbase.entry.ApplicationLike;
import com.teltatra.sdk.allin.tinker.lib.listener.DefaultPatchListener;
import com.teltatra.sdk.allin.tinker.lib.patch.UpgradePatch;
import com.teltatra.sdk.allin.tinker.lib.reporter.DefaultLoadReporter;
import com.teltatra.sdk.allin.tinker.lib.reporter.DefaultPatchReporter;
import com.teltatra.sdk.allin.tinker.lib.service.DefaultTinkerResultService;

/**
 * Tinker's entry: install at start-up, hand over a downloaded patch, clean the recorded patch.
 */
public final class TinkerInstaller {

    private TinkerInstaller() {
    }

    public static Tinker install(ApplicationLike applicationLike, DefaultLoadReporter loadReporter,
                                 DefaultPatchReporter patchReporter, DefaultPatchListener listener,
                                 Class<? extends DefaultTinkerResultService> resultServiceClass,
                                 UpgradePatch upgradePatchProcessor) {
        Tinker tinker = new Tinker(applicationLike.getApplication(), applicationLike.getTinkerFlags(),
                loadReporter, patchReporter, listener);
        Tinker.create(tinker);
        tinker.install(applicationLike.getTinkerResultIntent(), resultServiceClass, upgradePatchProcessor);
        return tinker;
    }

    public static void cleanPatch(Context context) {
        Tinker.with(context).cleanPatch();
    }

    /**
     * Checks the patch file through the patch listener, which starts the patch run.
     */
    public static void onReceiveUpgradePatch(Context context, String patchLocation) {
        Tinker.with(context).getPatchListener().onPatchReceived(patchLocation);
    }
}
