/*
 * Validates a map of local-notification options, schedules the notification through
 * NotificationHelper, and reports calls, arrivals and clicks through Reporter under this plugin's
 * name and version. scheduleLocalNotification checks fields in a fixed order and stops at the
 * first failure, sending a single error code through callback. On success it passes id, title,
 * body, payload, a first fire time in epoch milliseconds and a repeat interval to
 * NotificationHelper, reports the call, then replies with code 1 and the id.
 * cancelLocalNotification replies to the wrapper directly under its own method name. The holder
 * class creates the shared instance.
 */
package com.teltatra.sdk.allin.push.local;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.Gson;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.base.ActivityStackManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.push.common.NotificationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LocalPushImpl {
    private LocalPushImpl(){
    }

    /**
     * Returns the instance held by InstanceImpl; the JVM creates it on first access to that holder
     * class, so no explicit locking is needed.
     */
    public static LocalPushImpl getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * The order of checks decides which code the caller sees: empty or null map 20809,
     * notifications disabled 20800, id not an Integer 20801, title 20802, body 20803, payload
     * 20808, pushMode 20807, then the timing codes of the chosen mode. Only the first failure is
     * reported, and nothing is scheduled or reported in that case.
     */
    public void scheduleLocalNotification(Map<String, Object> params) {
        if (params == null || params.size() == 0) {
            callback(20809);
            return;
        }
        if (!NotificationUtil.areNotificationsEnabled(AllinBaseManager.getInstance().getContext())){
            callback(20800);
            return;
        }
        Object idObj = params.get("id");
        if (!(idObj instanceof Integer)) {
            callback(20801);
            return;
        }

        Object titleObj = params.get("title");
        if (!(titleObj instanceof String) || TextUtils.isEmpty((String) titleObj)) {
            callback(20802);
            return;
        }
        Object bodyObj = params.get("body");
        if (!(bodyObj instanceof String) || TextUtils.isEmpty((String) bodyObj)) {
            callback(20803);
            return;
        }

        // Payload is optional, and when it is absent an empty string is scheduled and reported.
        // When the key is present, even with a null value, the value must be a String that parses
        // as a JSON object, otherwise 20808 is returned.
        String payLoad = "";
        if (params.containsKey("payload")) {
            Object payLoadObj = params.get("payload");
            if (!isPayLoadValid(payLoadObj)) {
                callback(20808);
                return;
            } else {
                payLoad = (String) payLoadObj;
            }
        }

        // 0: delay in seconds, 1: date components
        Integer pushMode = 0;
        if (params.containsKey("pushMode")) {
            Object pushModeObj = params.get("pushMode");
            if (!(pushModeObj instanceof Integer)) {
                callback(20807);
                return;
            } else {
                pushMode = (Integer) pushModeObj;
                if (!pushMode.equals(0) && !pushMode.equals(1)) {
                    callback(20807);
                    return;
                }
            }
        }

        // A non-Boolean isRepeat value is ignored rather than rejected, which leaves the
        // notification one-shot.
        boolean isRepeat = false;
        if (params.containsKey("isRepeat")) {
            Object isRepeatObj = params.get("isRepeat");
            if (isRepeatObj instanceof Boolean) {
                isRepeat = (boolean) isRepeatObj;
            }
        }

        if (pushMode == 0) {
            if (params.containsKey("delayInSeconds")) {
                Object delayInSecondsObj = params.get("delayInSeconds");
                if (!(delayInSecondsObj instanceof Integer) || (int) delayInSecondsObj < 0) {
                    callback(20804);
                    return;
                }
            } else {
                callback(20804);
                return;
            }
            // The checks just above guarantee that the value is a non-negative Integer by this
            // point.
            int delayInSeconds = (int) params.get("delayInSeconds");
            // A repeating notification must use an interval of at least a minute, otherwise 20805
            // is returned; a one-shot delay of 0 is accepted.
            if (isRepeat && delayInSeconds < 60) {
                callback(20805);
                return;
            }
            // Example: delayInSeconds 90 gives a delay of 90000 ms, so the first fire time is now
            // plus 90000 and the repeat interval is also 90000; a non-repeating call passes an
            // interval of 0. The long literal keeps the multiplication in long arithmetic.
            long delay = delayInSeconds * 1000L;
            NotificationHelper.addNotification((Integer) idObj, (String) titleObj,
                    (String) bodyObj, payLoad, System.currentTimeMillis() + delay, isRepeat?delay:0);
            Map<String, Object> reportMap = new HashMap<>();
            reportMap.put("push_task_id", idObj);
            reportMap.put("push_mode", pushMode);
            reportMap.put("is_repeat", isRepeat);
            reportMap.put("delay_in_seconds", delayInSeconds);
            reportMap.put("payload", payLoad);
            reportMap.put("timestamp", System.currentTimeMillis());
            Reporter.reportBySDKId(getPluginName(), getPluginVersion(), "hive",
                    "allin_sdk_local_push_call", reportMap);
        } else {
            if (params.containsKey("dateComponents")) {
                Object dateComponentObj = params.get("dateComponents");
                try {
                    // The raw value is round-tripped through JSON so that a nested map from the
                    // caller becomes a DateComponent. A conversion error, failed validation, or
                    // any exception from scheduling or reporting inside this try block all yield
                    // 20806.
                    DateComponent dateComponent = new Gson().fromJson(new Gson().toJson(dateComponentObj), DateComponent.class);
                    if (!dateComponent.paramsValid()) {
                        callback(20806);
                        return;
                    }
                    NotificationHelper.addNotification((Integer) idObj, (String) titleObj,
                            (String) bodyObj, payLoad, dateComponent.getFirstTime(),
                            isRepeat?dateComponent.getInterval():0);
                    Map<String, Object> reportMap = new HashMap<>();
                    reportMap.put("push_task_id", idObj);
                    reportMap.put("push_mode", pushMode);
                    reportMap.put("is_repeat", isRepeat);
                    reportMap.put("date_components", dateComponent);
                    reportMap.put("payload", payLoad);
                    reportMap.put("timestamp", System.currentTimeMillis());
                    Reporter.reportBySDKId(getPluginName(), getPluginVersion(), "hive",
                            "allin_sdk_local_push_call", reportMap);
                } catch (Exception e) {
                    callback(20806);
                    return;
                }
            } else {
                callback(20806);
                return;
            }
        }
        // Reached only after a successful schedule in either mode; the result carries the caller's
        // id back with code 1.
        try {
            JSONObject result = new JSONObject();
            result.put("id", idObj);
            callback(1, "", result);
        } catch (Exception e) {
            e.printStackTrace();
            callback(20809, e.getMessage(), null);
        }
    }

    /**
     * Converts ids into an int array through a JSON round trip, reports the raw value's string
     * form, cancels those ids, and replies with code 1 under "cancelLocalNotification". Any
     * exception in that sequence replies with 20810 and "params error" instead. This covers a
     * value that is not a list of numbers and a missing ids entry, whose toString throws.
     */
    public void cancelLocalNotification(Map<String, Object> params) {
        Object idsObj = params.get("ids");
        boolean isIntArray = false;
        try {
            int[] ids = new Gson().fromJson(new Gson().toJson(idsObj), int[].class);
            Map<String, Object> reportMap = new HashMap<>();
            reportMap.put("push_task_ids", idsObj.toString());
            reportMap.put("timestamp", System.currentTimeMillis());
            Reporter.reportBySDKId(getPluginName(), getPluginVersion(), "hive",
                        "allin_sdk_local_push_cancel_call", reportMap);
            NotificationHelper.cancel(ids);
            BaseWrapperManager.getInstance().wrapperCallback("push",
                    "cancelLocalNotification", 1, "", null);
        } catch (Exception e) {
            BaseWrapperManager.getInstance().wrapperCallback("push",
                    "cancelLocalNotification", 20810,
                    "params error", null);
        }
        if (idsObj instanceof ArrayList){
            List<Integer> idList = (List<Integer>) idsObj;
            isIntArray = true;
            for (Object id : idList) {
                if (!(id instanceof Integer)) {
                    isIntArray = false;
                    break;
                }
            }
        }
    }

    /**
     * Reports an arrival for the given id, together with whether the app is in the foreground and
     * the current time.
     */
    public void reportArrive(int notificationId) {
        Map<String, Object> arriveReportMap = new HashMap<>();
        arriveReportMap.put("push_task_id", notificationId);
        arriveReportMap.put("is_foreground", ActivityStackManager.getInstance().isForeground());
        arriveReportMap.put("arrive_timestamp", System.currentTimeMillis());
        Reporter.reportBySDKId(getPluginName(), getPluginVersion(), "hive",
                "allin_sdk_local_push_arrive", arriveReportMap);
    }

    /**
     * A click report carries only the id and the click time.
     */
    public void reportClick(int notificationId) {
        Map<String, Object> clickReportMap = new HashMap<>();
        clickReportMap.put("push_task_id", notificationId);
        clickReportMap.put("click_timestamp", System.currentTimeMillis());
        Reporter.reportBySDKId(getPluginName(), getPluginVersion(), "hive",
                "allin_sdk_local_push_click", clickReportMap);
    }

    /**
     * Shorthand for an error reply with an empty message and no result body.
     */
    public void callback(int code) {
        callback(code, "", null);
    }

    /**
     * Every reply sent from here is tagged "push"/"scheduleLocalNotification", so these replies
     * serve only the schedule flow; cancel replies call the wrapper directly.
     */
    public void callback(int code, String msg, JSONObject result) {
        BaseWrapperManager.getInstance().wrapperCallback("push",
                "scheduleLocalNotification", code, msg, result);
    }

    /**
     * Returns true only for a String that org.json accepts as a JSON object; a JSON array, plain
     * text or a non-String value returns false.
     */
    private boolean isPayLoadValid(Object payLoadObj) {
        if (!(payLoadObj instanceof String)) {
            return false;
        } else {
            try {
                new JSONObject((String) payLoadObj);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public String getPluginName() {
        return "push-local";
    }

    public String getPluginVersion() {
        return "3.6.0";
    }

    private static class InstanceImpl {
        private static final LocalPushImpl mInstance = new LocalPushImpl();
    }
}
