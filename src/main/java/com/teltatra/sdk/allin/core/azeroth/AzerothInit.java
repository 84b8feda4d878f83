package com.teltatra.sdk.allin.core.azeroth;

import com.kwai.middleware.azeroth.Azeroth;
import com.kwai.middleware.azeroth.AzerothCommonParams;
import com.kwai.middleware.azeroth.AzerothInitParams;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;

/**
 * Starts the Azeroth middleware with the SDK's device id, channel and app version (read each time
 * a request needs them), which the push API requests carry.
 */
public class AzerothInit {

    private static final String TAG = "AzerothInit";

    public static void safeInit() {
        try {
            Azeroth.get().init(new AzerothInitParams(new AzerothCommonParams() {
                @Override
                public String getDeviceId() {
                    return AllinSystemUtils.getDeviceID();
                }

                @Override
                public String getChannel() {
                    return AllinDataManager.getInstance().getChannel();
                }

                @Override
                public String getAppVersion() {
                    return AllinSystemUtils.getPackageVersion()[0];
                }
            }));
        } catch (Throwable e) {
            Flog.e(TAG, "azeroth init failed: " + e.getMessage());
        }
    }
}
