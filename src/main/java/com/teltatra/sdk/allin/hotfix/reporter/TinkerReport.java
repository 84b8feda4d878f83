/*
 * Builds event maps for each stage of the hotfix flow (patch request, download start, download
 * result, apply and load). Each map is sent through Reporter.report under the module name
 * hotfix-tinker with a fixed module version.
 */
package com.teltatra.sdk.allin.hotfix.reporter;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.report.Reporter;

import java.util.HashMap;
import java.util.Map;

public class TinkerReport {

    public static void report(String eventname, Map<String, Object> dataMap) {
        Reporter.report("hotfix-tinker", "3.6.20", eventname, dataMap);
    }

    /**
     * The code argument is stored under the action key. errorMsg is left out when it is null or
     * empty.
     */
    public static void onLoadPatchRequestResult(int result, int code, int tid, String errorMsg) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("result", result);
        dataMap.put("action", code);
        if (!TextUtils.isEmpty(errorMsg)) {
            dataMap.put("errorMsg", errorMsg);
        }
        dataMap.put("tid", tid);
        report("allin_sdk_tinker_patch_request_result", dataMap);
    }

    public static void onStartDownloadPatch(int tid) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("tid", tid);
        report("allin_sdk_tinker_patch_download_start", dataMap);
    }

    public static void onDownloadPatchResult(int result, int tid, String errorMsg) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("result", result);
        dataMap.put("tid", tid);
        if (!TextUtils.isEmpty(errorMsg)) {
            dataMap.put("errorMsg", errorMsg);
        }
        report("allin_sdk_tinker_patch_download_result", dataMap);
    }

    /**
     * The apply and load maps are sent as given. TinkerPatchReporter and TinkerLoadReporter build
     * them, each with result and tid.
     */
    public static void onApplyPatchResult(Map<String, Object> map) {
        report("allin_sdk_tinker_patch_apply_result", map);
    }

    public static void onLoadPatchResult(Map<String, Object> map) {
        report("allin_sdk_tinker_patch_load_result", map);
    }
}
