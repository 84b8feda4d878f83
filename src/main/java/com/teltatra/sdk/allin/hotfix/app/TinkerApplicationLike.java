/*
 * Application delegate that, once the base context is attached, registers itself with the
 * TinkerManager singleton, turns on upgrade retry and then installs Tinker. The constructor passes
 * every launch argument to the parent unchanged.
 */
package com.teltatra.sdk.allin.hotfix.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.teltatra.sdk.allin.core.AllinSDKApplicationLike;
import com.teltatra.sdk.allin.hotfix.TinkerManager;

public class TinkerApplicationLike extends AllinSDKApplicationLike {
    public TinkerApplicationLike(Application application, int tinkerFlags,
                                 boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime,
                                 long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        // The delegate and the retry flag are set on the manager before installTinker runs, so
        // both are in place when installation starts.
        super.onBaseContextAttached(base);
        TinkerManager.getInstance().setTinkerApplicationLike(this);
        TinkerManager.getInstance().setUpgradeRetryEnable(true);
        //安装tinker
        TinkerManager.getInstance().installTinker(this);
    }
}
