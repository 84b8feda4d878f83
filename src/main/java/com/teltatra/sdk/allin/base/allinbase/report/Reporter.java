package com.teltatra.sdk.allin.base.allinbase.report;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets any module report a tracking event without depending on the tracking module: the tracking
 * module sets itself as the IReporter, and each event goes there tagged with the reporting
 * plugin's name and version. Caching until the tracking plugins are ready is the IReporter's job.
 */
public class Reporter {

    private static final String TAG = "Reporter";

    /**
     * Tracking type number of TrackingType.TRACKING_TYPE_DEFAULT: every tracking plugin.
     */
    private static final int TRACKING_TYPE_DEFAULT = 0;

    private static final String KEY_PLUGIN_NAME = "allin_plugin_name";
    private static final String KEY_PLUGIN_VERSION = "allin_plugin_version";

    private static volatile IReporter sReporter;

    public interface IReporter {
        void report(int trackingType, String event, Map<String, Object> params);

        void report(String sdkId, String event, Map<String, Object> params);
    }

    public static void setReporter(IReporter reporter) {
        sReporter = reporter;
    }

    /**
     * Sends the event to every tracking plugin. The caller's map is copied, never changed; null
     * params are sent as an empty map.
     */
    public static void report(String plugin, String version, String event, Map<String, Object> params) {
        IReporter reporter = sReporter;
        if (reporter == null) {
            Flog.w(TAG, "no reporter set, event dropped: " + event);
            return;
        }
        reporter.report(TRACKING_TYPE_DEFAULT, event, tag(plugin, version, params));
    }

    /**
     * Sends the event only to the tracking plugin with this sdk id (for example "hive").
     */
    public static void reportBySDKId(String plugin, String version, String sdkId, String event,
                                     Map<String, Object> params) {
        IReporter reporter = sReporter;
        if (reporter == null) {
            Flog.w(TAG, "no reporter set, event dropped: " + event + " for " + sdkId);
            return;
        }
        reporter.report(sdkId, event, tag(plugin, version, params));
    }

    private static Map<String, Object> tag(String plugin, String version, Map<String, Object> params) {
        Map<String, Object> tagged = params == null ? new HashMap<>() : new HashMap<>(params);
        tagged.put(KEY_PLUGIN_NAME, plugin == null ? "" : plugin);
        tagged.put(KEY_PLUGIN_VERSION, version == null ? "" : version);
        return tagged;
    }
}
