/*
 * Forwards each report event to the shared Reporter, tagging it with this plugin's fixed id and
 * version string.
 */
package com.teltatra.sdk.allin.plugin.quickjump;

import com.teltatra.sdk.allin.base.allinbase.report.Reporter;

import java.util.Map;

public class JumpReport {
    private static final String PLUGIN_ID = "quick-jump";
    private static final String SDK_VERSION = "3.6.0";

    public static void report(String type, Map<String, Object> param) {
        Reporter.report(PLUGIN_ID, SDK_VERSION, type, param);
    }
}
