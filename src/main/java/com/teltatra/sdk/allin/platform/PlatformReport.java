package com.teltatra.sdk.allin.platform;

import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.core.wrapper.track.TraceIdManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform module's events into the tracking module. Pay events carry the trace id of the
 * current pay call.
 */
public class PlatformReport {

    private static final String PLUGIN_NAME = "platform";

    public static void reportCallLogin() {
        report("allin_sdk_login_call", null);
    }

    public static void reportCallLogout() {
        report("allin_sdk_logout_call", null);
    }

    /**
     * A null params map is sent as an empty one; the caller's map is copied, not changed.
     */
    public static void report(String eventName, Map<String, Object> params) {
        Map<String, Object> data = params == null ? new HashMap<>() : new HashMap<>(params);
        Reporter.report(PLUGIN_NAME, PlatformWrapper.getInstance().getWrapperVersion(), eventName, data);
    }

    /**
     * Adds "traceId", the pay trace id PayManager started for this pay call.
     */
    public static void payReport(String eventName, Map<String, Object> params) {
        Map<String, Object> data = params == null ? new HashMap<>() : new HashMap<>(params);
        data.put("traceId", TraceIdManager.getInstance().getPayTraceId());
        report(eventName, data);
    }
}
