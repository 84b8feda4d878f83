/*
 * Sends gateway result events to the shared Reporter under the gateway module tag with a fixed
 * version string. Each helper builds a new map with the same three keys, result, errorMsg and
 * dataSource, and reports it under its own event name.
 */
package com.teltatra.sdk.allin.plugin.gateway;

import com.teltatra.sdk.allin.base.allinbase.report.Reporter;

import java.util.HashMap;
import java.util.Map;

public class GatewayReport {

    public static void report(String event, Map<String, Object> data) {
        Reporter.report("gateway", "3.6.0", event, data);
    }

    public static void reportGetGameZoneResult(int result, String errorMsg, String dataSource) {
        Map<String, Object> map = new HashMap<>();
        // The int result becomes a string through concatenation, e.g. 0 becomes "0"; a null
        // errorMsg or dataSource is stored as a null value, which HashMap allows.
        map.put("result", "" + result);
        map.put("errorMsg", errorMsg);
        map.put("dataSource", dataSource);
        report("allin_sdk_gate_getgamezone_result", map);
    }

    public static void reportGetServerListResult(int result, String errorMsg, String dataSource) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", "" + result);
        map.put("errorMsg", errorMsg);
        map.put("dataSource", dataSource);
        report("allin_sdk_gate_getserverlist_result", map);
    }

    public static void reportGetAllZoneListResult(int result, String errorMsg, String dataSource) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", "" + result);
        map.put("errorMsg", errorMsg);
        map.put("dataSource", dataSource);
        // The three list-wide events use a gateall prefix and mixed-case names, unlike the gate
        // prefix above, so report queries must match these exact spellings.
        report("allin_sdk_gateall_getAllZoneList_result", map);
    }

    public static void reportGetAllServerListResult(int result, String errorMsg, String dataSource) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", "" + result);
        map.put("errorMsg", errorMsg);
        map.put("dataSource", dataSource);
        report("allin_sdk_gateall_getAllServerList_result", map);
    }

    public static void reportGetEntireZoneListResult(int result, String errorMsg, String dataSource) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", "" + result);
        map.put("errorMsg", errorMsg);
        map.put("dataSource", dataSource);
        report("allin_sdk_gateall_getEntireZoneList_result", map);
    }
}
