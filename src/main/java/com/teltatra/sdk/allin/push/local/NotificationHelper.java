package com.teltatra.sdk.allin.push.local;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.push.common.NotificationUtil;
import com.teltatra.sdk.allin.push.kwai.activity.NotificationTransitActivity;
import com.teltatra.sdk.allin.push.kwai.util.KwaiPushUtil;

import java.util.TimeZone;

/**
 * Local notifications: each one is an alarm (AlarmManager, one per id) that fires
 * LocalNotificationReceiver, which posts the notification and reports its arrival. A repeating
 * one schedules its next alarm when it fires. Clicking it opens NotificationTransitActivity with
 * the payload as "originContent".
 */
public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * The "channel" extra of a local notification's click.
     */
    public static final String CHANNEL_LOCAL = "LOCAL";
    public static final String EXTRA_NOTIFICATION_ID = "allin_local_push_id";
    static final String EXTRA_TITLE = "allin_local_push_title";
    static final String EXTRA_BODY = "allin_local_push_body";
    static final String EXTRA_PAYLOAD = "allin_local_push_payload";
    static final String EXTRA_TRIGGER_AT = "allin_local_push_trigger_at";
    static final String EXTRA_INTERVAL = "allin_local_push_interval";

    /**
     * Notification tag, so ids the game chooses do not clash with other notifications of the app.
     */
    private static final String NOTIFICATION_TAG = "allin_local_push";
    private static final String NOTIFICATION_CHANNEL_ID = "allin_local_push";

    /**
     * Schedules notification id (replacing an earlier one with the same id).
     *
     * @param triggerAtMillis      wall-clock time of the first showing
     * @param repeatIntervalMillis time between showings, whole days counted on the wall clock; 0 shows
     *                             it once
     */
    public static void addNotification(int id, String title, String body, String payload,
                                       long triggerAtMillis, long repeatIntervalMillis) {
        Context context = AllinBaseManager.getInstance().getContext();
        if (context == null) {
            Flog.e(TAG, "addNotification " + id + ": no context");
            return;
        }
        Intent intent = alarmIntent(context, id);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_BODY, body);
        intent.putExtra(EXTRA_PAYLOAD, payload);
        intent.putExtra(EXTRA_TRIGGER_AT, triggerAtMillis);
        intent.putExtra(EXTRA_INTERVAL, repeatIntervalMillis);
        setAlarm(context, id, intent, triggerAtMillis);
        Flog.d(TAG, "local notification " + id + " at " + triggerAtMillis + ", repeat " + repeatIntervalMillis + " ms");
    }

    /**
     * Cancels the alarms of these ids and removes their notifications from the shade.
     */
    public static void cancel(int[] ids) {
        Context context = AllinBaseManager.getInstance().getContext();
        if (context == null || ids == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : ids) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent(context, id),
                    PendingIntent.FLAG_NO_CREATE | immutableFlag());
            if (pendingIntent != null) {
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }
                pendingIntent.cancel();
            }
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_TAG, id);
            }
            Flog.d(TAG, "local notification " + id + " cancelled");
        }
    }

    /**
     * The alarm of notification id fired: post it, report its arrival and, when it repeats,
     * schedule the next showing.
     */
    static void onAlarm(Context context, Intent intent) {
        int id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        long interval = intent.getLongExtra(EXTRA_INTERVAL, 0);
        if (interval > 0) {
            long triggerAt = intent.getLongExtra(EXTRA_TRIGGER_AT, System.currentTimeMillis());
            long next = triggerAt + interval;
            // A late alarm (device asleep or off) skips the showings already missed.
            long now = System.currentTimeMillis();
            if (next <= now) {
                next += ((now - next) / interval + 1) * interval;
            }
            // Whole days keep the wall-clock time across daylight-saving changes: a daily 08:00
            // stays 08:00.
            if (interval % DateComponent.DAY == 0) {
                next += TimeZone.getDefault().getOffset(triggerAt) - TimeZone.getDefault().getOffset(next);
            }
            Intent nextIntent = new Intent(intent);
            nextIntent.putExtra(EXTRA_TRIGGER_AT, next);
            setAlarm(context, id, nextIntent, next);
        }
        if (!NotificationUtil.areNotificationsEnabled(context)) {
            Flog.w(TAG, "local notification " + id + " not shown: notifications are disabled");
            return;
        }
        showNotification(context, id, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_BODY),
                intent.getStringExtra(EXTRA_PAYLOAD));
        LocalPushImpl.getInstance().reportArrive(id);
    }

    private static void showNotification(Context context, int id, String title, String body, String payload) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Intent click = new Intent(context, NotificationTransitActivity.class);
        click.putExtra(NotificationTransitActivity.EXTRA_CHANNEL, CHANNEL_LOCAL);
        click.putExtra(NotificationTransitActivity.EXTRA_ORIGIN_CONTENT, payload);
        click.putExtra(EXTRA_NOTIFICATION_ID, id);
        click.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, click,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        channelName(context), NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(KwaiPushUtil.getIcon(context))
                .setContentTitle(title)
                .setContentText(body)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        manager.notify(NOTIFICATION_TAG, id, builder.build());
        Flog.d(TAG, "local notification " + id + " shown");
    }

    private static String channelName(Context context) {
        int nameId = ResUtil.getString(context, "allin_push_local_channel_name");
        return nameId != 0 ? context.getString(nameId) : NOTIFICATION_CHANNEL_ID;
    }

    /**
     * The alarm's intent; id is the PendingIntent's request code, so each id has its own alarm.
     */
    private static Intent alarmIntent(Context context, int id) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.setAction(LocalNotificationReceiver.ACTION_LOCAL_NOTIFICATION);
        intent.putExtra(EXTRA_NOTIFICATION_ID, id);
        return intent;
    }

    private static void setAlarm(Context context, int id, Intent intent, long triggerAtMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Flog.e(TAG, "no AlarmManager");
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        // Exact when the app may use exact alarms (Android 12+ asks for it), else the system's
        // nearest convenient time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    private static int immutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
