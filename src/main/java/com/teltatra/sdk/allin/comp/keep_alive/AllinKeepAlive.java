/*
 * Runs AllinForegroundService with a configurable notification and reports start and stop events.
 * startKeepAlive, stopKeepAlive and keepAliveProgress each post their work to the UI thread. They
 * share a static notification entity, which start replaces and progress updates in place, and a
 * keepingAlive flag that start sets and stop clears. Progress changes reach the visible
 * notification only while that flag is set and the app is not in the foreground. init builds the
 * trace id attached to the start and end reports.
 */
package com.teltatra.sdk.allin.comp.keep_alive;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.AppForegroundStatusManager;
import com.teltatra.sdk.allin.base.allinbase.notchtools.helper.ThreadUtils;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.common_comp.CommonCompTemplate;
import com.teltatra.sdk.allin.comp.keep_alive.notification.AllinKeepALiveNotificationManager;
import com.teltatra.sdk.allin.comp.keep_alive.notification.AllinNotificationEntity;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.base.ActivityStackManager;
import com.teltatra.sdk.allin.core.utils.ResourceManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;

import java.util.HashMap;
import java.util.Map;

public class AllinKeepAlive extends CommonCompTemplate {

    /**
     * Created eagerly when the class loads; getInstance always returns it.
     */
    private static final AllinKeepAlive sInstance = new AllinKeepAlive();
    /**
     * Empty until init builds it, so reports sent before init carry an empty trace id.
     */
    private static String traceId = "";
    /**
     * Replaced on every start. keepAliveProgress edits whichever instance is current, which is
     * this initial one if start never ran.
     */
    private static AllinNotificationEntity mNotificationEntity = new AllinNotificationEntity();
    private static AppForegroundStatusManager.AppForegroundChangeListener listener;
    /**
     * Written inside the posted runnables of start and stop. keepAliveProgress reads it to decide
     * whether to redraw the notification.
     */
    private static boolean keepingAlive = false;

    public static AllinKeepAlive getInstance() {
        return sInstance;
    }

    @Override
    public String getName() {
        return "comp-keep-alive";
    }

    @Override
    public String getVersion() {
        return "3.6.0";
    }

    @Override
    public void attachBaseContext(Context base, String compId) {
        // Stops the service and cancels any notification while the component attaches, using the
        // base context; compId is not used.
        stopAllinService(base);
    }

    @Override
    public void init() {
        super.init();
        // For device id "abc" and a time of 1000 ms this gives "LIVE_abc_1000". The id stays the
        // same until init runs again.
        traceId = String.format("LIVE_%s_%d", AllinSystemUtils.getDeviceID(), System.currentTimeMillis());
    }

    public void startKeepAlive(Map<String, Object> params) {
        ThreadUtils.post2UI(new Runnable() {
            @Override
            public void run() {
                // A fresh entity for each start, so progress, completion and icon values from an
                // earlier session are dropped. Default title and content are read from string
                // resources through the game activity.
                mNotificationEntity = new AllinNotificationEntity();
                mNotificationEntity.setTitle(ResourceManager.getString(ActivityStackManager.getInstance().getGameActivity(), "allin_keep_alive_title_default"));
                mNotificationEntity.setContent(ResourceManager.getString(ActivityStackManager.getInstance().getGameActivity(), "allin_keep_alive_content_default"));

                // 如果有传参
                if (params != null && params.containsKey("notificationTitle") && params.get("notificationTitle") instanceof String) {
                    mNotificationEntity.setTitle((String) params.get("notificationTitle"));
                }
                if (params != null && params.containsKey("notificationContent") && params.get("notificationContent") instanceof String) {
                    mNotificationEntity.setContent((String) params.get("notificationContent"));
                }
                if (params != null && params.containsKey("notificationIcon") && params.get("notificationIcon") instanceof String) {
                    mNotificationEntity.setIcon((String) params.get("notificationIcon"));
                }

                // The entity is handed to the notification manager before the service is started,
                // and the flag is set only after the start call returns.
                AllinKeepALiveNotificationManager.getInstance().setNotificationEntity(mNotificationEntity);
                startAllinService();
                keepingAlive = true;
                // Both the wrapper callback and the report always send code 1.
                BaseWrapperManager.getInstance().wrapperCallback("commonComp", "startKeepAlive", 1, "", null);

                Map<String, Object> reportParams = new HashMap<>();
                reportParams.put("code", 1);
                reportParams.put("traceId", traceId);
                Reporter.report(getName(),getVersion(), "allin_sdk_live_start", reportParams);
            }
        });
    }

    /**
     * params is not read. The service is stopped through the game activity's context, and then the
     * notification is cancelled.
     */
    public void stopKeepAlive(Map<String, Object> params) {
        ThreadUtils.post2UI(new Runnable() {
            @Override
            public void run() {
                stopAllinService(ActivityStackManager.getInstance().getGameActivity());
                keepingAlive = false;
                BaseWrapperManager.getInstance().wrapperCallback("commonComp", "stopKeepAlive", 1, "", null);

                Map<String, Object> reportParams = new HashMap<>();
                reportParams.put("code", 1);
                reportParams.put("traceId", traceId);
                Reporter.report(getName(),getVersion(), "allin_sdk_live_end",reportParams);
            }
        });
    }

    /**
     * "time" is seconds and must be an Integer, or the cast throws; e.g. 5 gives 5000 ms. The
     * delay is posted to the main Looper. When the time is up it ends as stopKeepAlive
     * does.
     */
    public void stopKeepAliveInSeconds(Map<String, Object> params) {
        // A null map or a missing key returns without scheduling anything. Each call schedules its
        // own stop, and the local Handler is not kept, so a scheduled stop cannot be cancelled
        // here. When it fires it also ends a keep-alive that was started again in the meantime.
        if (params == null || !params.containsKey("time")) {
            return;
        }
        int time = (int) params.get("time");

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopKeepAlive(params);
            }
        }, time * 1000L);
    }

    /**
     * Each key is applied only when its value has the expected type, so a wrong type leaves that
     * field unchanged. A null map changes nothing but still hands the current entity back to the
     * manager.
     */
    public void keepAliveProgress(Map<String, Object> params) {
        ThreadUtils.post2UI(new Runnable() {
            @Override
            public void run() {
                if (params != null && params.containsKey("progress") && params.get("progress") instanceof Integer) {
                    mNotificationEntity.setProgress((int) params.get("progress"));
                }
                if (params != null && params.containsKey("showProgress") && params.get("showProgress") instanceof Boolean) {
                    mNotificationEntity.setShowProgress((boolean) params.get("showProgress"));
                }
                if (params != null && params.containsKey("progressIndeterminate") && params.get("progressIndeterminate") instanceof Boolean) {
                    mNotificationEntity.setIndeterminate((boolean) params.get("progressIndeterminate"));
                }
                if (params != null && params.containsKey("notificationTitle") && params.get("notificationTitle") instanceof String) {
                    mNotificationEntity.setTitle((String) params.get("notificationTitle"));
                }
                if (params != null && params.containsKey("notificationContent") && params.get("notificationContent") instanceof String) {
                    mNotificationEntity.setContent((String) params.get("notificationContent"));
                }
                if (params != null && params.containsKey("downloadComplete") && params.get("downloadComplete") instanceof Boolean) {
                    mNotificationEntity.setComplete((boolean) params.get("downloadComplete"));
                }
                AllinKeepALiveNotificationManager.getInstance().setNotificationEntity(mNotificationEntity);
                // The notification is redrawn only when the app is in the background and
                // keepingAlive is set. In the foreground or after stop, the changes stay on the
                // entity held by the manager.
                if (!ActivityStackManager.getInstance().isForeground() && keepingAlive) {
                    AllinKeepALiveNotificationManager.getInstance().updateNotification(ActivityStackManager.getInstance().getTopActivity());
                }
            }
        });
    }

    /**
     * Uses the game activity both as the intent's context and to start the service, so a game
     * activity must exist.
     */
    private void startAllinService() {
        // 启动前台服务以显示通知
        Intent intent = new Intent(ActivityStackManager.getInstance().getGameActivity(), AllinForegroundService.class);
        ActivityStackManager.getInstance().getGameActivity().startService(intent);
    }

    /**
     * Shared by attachBaseContext and stopKeepAlive. It stops the service, then cancels the
     * notification through the manager.
     */
    private void stopAllinService(Context context) {
        context.stopService(new Intent(context, AllinForegroundService.class));
        AllinKeepALiveNotificationManager.getInstance().cancelNotification();
    }
}
