/*
 * Turns the alarm broadcasts into calls to NotificationHelper.onAlarm. That call posts the
 * notification, reports its arrival and sets the next alarm of a repeating one.
 */
package com.teltatra.sdk.allin.push.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;

/**
 * Receives the alarms NotificationHelper sets and lets it post the local notification.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "LocalNotificationReceiver";
    /**
     * Must equal the action NotificationHelper.alarmIntent sets, because onReceive drops every
     * intent with another action.
     */
    static final String ACTION_LOCAL_NOTIFICATION = "com.teltatra.sdk.allin.push.action.LOCAL_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_LOCAL_NOTIFICATION.equals(intent.getAction())) {
            return;
        }
        // The id falls back to 0 when the extra is absent; it is only logged here.
        Flog.d(TAG, "local notification alarm, id = " + intent.getIntExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, 0));
        NotificationHelper.onAlarm(context, intent);
    }
}
