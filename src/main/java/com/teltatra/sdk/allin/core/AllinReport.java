package com.teltatra.sdk.allin.core;

import com.teltatra.sdk.allin.base.allinbase.report.Reporter;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the SDK core's own events into the tracking module.
 */
public class AllinReport {

    /**
     * A null params map is sent as an empty one: the tracking plugins copy the map they get.
     */
    public static void report(String eventName, Map<String, Object> params) {
        Reporter.report(AllinSDKInternal.getInstance().getPluginName(),
                AllinSDKInternal.getInstance().getPluginVersion(), eventName,
                params == null ? new HashMap<>() : params);
    }
}
