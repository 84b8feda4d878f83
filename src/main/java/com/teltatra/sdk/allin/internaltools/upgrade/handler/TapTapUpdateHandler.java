/*
 * Upgrade mode that hands the update to a TapTap component reached only through reflection, so
 * this code loads whether or not that component is packaged. Support is decided once, in the
 * constructor, from the component's isInitialized result. startUpgrade reports a jump event and
 * then calls updateGame on the component. Every reflection failure is logged and swallowed.
 */
package com.teltatra.sdk.allin.internaltools.upgrade.handler;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.wrapper.track.TraceIdManager;
import com.teltatra.sdk.allin.internaltools.ToolsReport;
import com.teltatra.sdk.allin.internaltools.upgrade.model.UpgradeMode;

import java.util.HashMap;

public class TapTapUpdateHandler extends UpgradeModeHandler {

    private static final String TAG = "TapTapUpdateHandler";

    private Class<?> mClazz;
    private Object mTapTapInstance;
    private boolean mInitialized;


    public TapTapUpdateHandler() {
        try {
            mClazz = Class.forName("com.teltatra.sdk.allin.comp.taptap.TapTapFeatureImpl");
            // The call works only if getInstance is static, in which case the receiver passed to
            // invoke is ignored.
            mTapTapInstance = mClazz.getMethod("getInstance").invoke(mClazz);
            Object tempTap = mClazz.getDeclaredMethod("isInitialized").invoke(mTapTapInstance);
            // If the class is missing or any earlier call throws, this line is never reached and
            // mInitialized stays false, so isSupport returns false.
            mInitialized = tempTap != null && (boolean) tempTap;
        } catch (Exception e) {
            Flog.d(TAG, "invokeTapTapUpdate Exception e:" + e);
        }
    }

    @Override
    public UpgradeMode getMode() {
        return UpgradeMode.TAPTAP;
    }

    @Override
    public boolean isSupport() {
        return mInitialized;
    }

    @Override
    public void startUpgrade() {
        reportTapTapUpdate();
        invokeTapTapUpdate();
    }

    @Override
    public void cancel() {
        // do nothing
    }

    private void invokeTapTapUpdate() {
        try {
            // Retries the lookups the constructor may have failed. updateGame is still attempted
            // even when isSupport returned false.
            if (mClazz == null) {
                mClazz = Class.forName("com.teltatra.sdk.allin.comp.taptap.TapTapFeatureImpl");
            }
            if (mTapTapInstance == null) {
                mTapTapInstance = mClazz.getMethod("getInstance").invoke(mClazz);
            }
            mClazz.getDeclaredMethod("updateGame").invoke(mTapTapInstance);
        } catch (Exception e) {
            Flog.d(TAG, "invokeTapTapUpdate Exception e:" + e);
        }
    }

    private void reportTapTapUpdate() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("traceId", TraceIdManager.getInstance().getUpdateTraceId());
        map.put("type", "4");
        ToolsReport.report("allin_sdk_update_jump", map);
    }

}
