package com.teltatra.sdk.allin.internaltools;

import com.teltatra.sdk.allin.base.allinbase.report.Reporter;

import java.util.Map;

/**
 * Sends the tools component's tracking events under its sdk id and version.
 */
public class ToolsReport {
    private static final String PLUGIN_ID = "internal-tools";
    private static final String SDK_VERSION = "3.6.20";

    public static void report(String event, Map<String, Object> params) {
        Reporter.report(PLUGIN_ID, SDK_VERSION, event, params);
    }
}
