/*
 * Builds the share plugin's tracking events and hands them to Reporter under the share plugin's
 * name and version. reportThirdShareCall takes a trace id from ShareManager and keeps it in a
 * static field, and reportThirdShareResult reuses that field. A result must therefore be reported
 * after its call to carry the same id. The share-type query is reported as a call with no params,
 * then a result listing platform names.
 */
package com.teltatra.sdk.allin.plugin.share.internal;

import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.plugin.share.ShareManager;
import com.teltatra.sdk.allin.plugin.share.internal.info.ShareInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The share plugin's tracking events. A share call and its result carry the same trace id, taken
 * when the call is reported.
 */
public class ShareReport {

    private static final String EVENT_SHARE_CALL = "allin_sdk_share_call";
    private static final String EVENT_SHARE_RESULT = "allin_sdk_share_result";
    private static final String EVENT_GET_SHARE_TYPE_CALL = "allin_sdk_share_get_type_call";
    private static final String EVENT_GET_SHARE_TYPE_RESULT = "allin_sdk_share_get_type_result";

    /**
     * Trace id of the latest share call, "" before the first one.
     */
    private static volatile String sTraceId = "";

    public static void reportThirdShareCall(int platformType, ShareInfo shareInfo) {
        // Stored before the params are built, so the result event reported later carries the same
        // id.
        sTraceId = ShareManager.getInstance().getTraceId();
        Map<String, Object> params = new HashMap<>();
        params.put("trace_id", sTraceId);
        params.put("share_platform", ShareConstants.SharePlatform.searchByType(platformType).name());
        // String.valueOf yields "null" for a missing info; otherwise it gives the subclass's
        // toString with all its fields.
        params.put("share_info", String.valueOf(shareInfo));
        report(EVENT_SHARE_CALL, params);
    }

    public static void reportThirdShareResult(int code, String msg, long duration) {
        Map<String, Object> params = new HashMap<>();
        // This is whatever id the latest call stored; before any call it is the empty string.
        params.put("trace_id", sTraceId);
        params.put("code", code);
        params.put("msg", msg);
        params.put("duration", duration);
        report(EVENT_SHARE_RESULT, params);
    }

    public static void reportGetShareTypeCall() {
        report(EVENT_GET_SHARE_TYPE_CALL, new HashMap<>());
    }

    public static void reportGetShareTypeResult(List<ShareConstants.SharePlatform> platforms) {
        JSONArray names = new JSONArray();
        // A null list reports an empty array, "[]"; otherwise QQ and WEIBO, for example, give the
        // text ["QQ","WEIBO"].
        if (platforms != null) {
            for (ShareConstants.SharePlatform platform : platforms) {
                names.put(platform.name());
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("share_platforms", names.toString());
        report(EVENT_GET_SHARE_TYPE_RESULT, params);
    }

    private static void report(String event, Map<String, Object> params) {
        ShareManager manager = ShareManager.getInstance();
        Reporter.report(manager.getPluginName(), manager.getPluginVersion(), event, params);
    }
}
