// Stand-in for the start-up of the Azeroth middleware, whose library is not served: there is
// nothing to start, so it only logs.
package com.teltatra.sdk.allin.core.azeroth;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

public class AzerothInit {

    private static final String TAG = "AzerothInit";

    public static void safeInit() {
        Flog.d(TAG, "azeroth middleware stand-in: nothing to start");
    }
}
