/*
 * Forwards privacy events and their data to Reporter, tagged with a fixed module name and version.
 */
package com.teltatra.sdk.allin.plugin.privacy_cn;

import com.teltatra.sdk.allin.base.allinbase.report.Reporter;

import java.util.Map;

public class PrivacyReport {
    public static void report(String event, Map<String, Object> map) {
        Reporter.report("privacy", "3.6.0", event, map);
    }
}
