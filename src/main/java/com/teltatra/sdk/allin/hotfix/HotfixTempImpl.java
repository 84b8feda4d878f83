/*
 * A single-instance Tinker hotfix plugin. Its init does work only in the app's main process: it
 * initializes the patch manager with the SDK context first, then starts the request loop. Other
 * processes do nothing. It does not call the base init, so the base class's init log line is not
 * written.
 */
package com.teltatra.sdk.allin.hotfix;

import android.content.Context;

import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.utils.AppUtils;

public class HotfixTempImpl extends HotfixTemplate {

    @Override
    public void init() {
        if (AppUtils.isMainProcess(AllinBaseManager.getInstance().getApplication())) {
            Context context = AllinBaseManager.getInstance().getContext();
            TinkerPatchManager.getInstance().init(context);
            TinkerManager.getInstance().startRequestLoop();
        }

    }

    public static HotfixTempImpl getInstance(){
        return InstanceImpl.mInstance;
    }
    @Override
    public void attachBaseContext(Context context, String moduleConfig) {

    }

    @Override
    public String getName() {
        return "hotfix-tinker";
    }

    @Override
    public String getVersion() {
        return "3.6.20";
    }

    private HotfixTempImpl(){

    }
    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created once, then and not at load of HotfixTempImpl.
     */
    private static class InstanceImpl{
        private static final HotfixTempImpl mInstance = new HotfixTempImpl();
    }
}
