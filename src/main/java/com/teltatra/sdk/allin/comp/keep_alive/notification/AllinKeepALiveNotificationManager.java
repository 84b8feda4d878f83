/*
 * Keeps one current AllinNotificationEntity and turns it into the keep-alive notification on the
 * "allin_keep_alive" channel. buildNotification creates the channel on first use, maps the entity
 * to title, text, icon, progress and an ongoing flag, and adds a tap intent for the app's launch
 * activity. The foreground service hands that result to startForeground, while updateNotification
 * and cancelNotification re-post or remove it under NOTIFICATION_ID.
 */
package com.teltatra.sdk.allin.comp.keep_alive.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.utils.ResourceManager;

/**
 * Builds and posts the keep-alive notification from the current AllinNotificationEntity, on the
 * channel "allin_keep_alive". The foreground service shows it with startForeground; later
 * updates re-post it under the same id.
 */
public class AllinKeepALiveNotificationManager {
    private static final String TAG = "AllinKeepAlive";

    /**
     * Fixed id shared by startForeground and notify, so each update replaces the service's
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 0x4b41;
    public static final String CHANNEL_ID = "allin_keep_alive";
    private static final String CHANNEL_NAME = "后台运行";

    /**
     * The object is stored, not copied, so later changes made to it appear on the next build.
     */
    private volatile AllinNotificationEntity notificationEntity = new AllinNotificationEntity();

    private static class Holder {
        private static final AllinKeepALiveNotificationManager INS = new AllinKeepALiveNotificationManager();
    }

    public static AllinKeepALiveNotificationManager getInstance() {
        return Holder.INS;
    }

    private AllinKeepALiveNotificationManager() {
    }

    public void setNotificationEntity(AllinNotificationEntity entity) {
        // A null entity is ignored and the previous one stays.
        if (entity != null) {
            notificationEntity = entity;
        }
    }

    /**
     * Re-posts the notification with the entity's current values.
     */
    public void updateNotification(Context context) {
        // With a null context the SDK's context is used; if that is also null, no manager is found
        // and nothing is posted.
        Context ctx = context != null ? context : AllinBaseManager.getInstance().getContext();
        NotificationManager manager = manager(ctx);
        if (manager == null) {
            return;
        }
        try {
            manager.notify(NOTIFICATION_ID, buildNotification(ctx));
        } catch (Exception e) {
            // Without POST_NOTIFICATIONS granted (API 33+) the post is refused.
            Flog.e(TAG, "update notification failed: " + e.getMessage());
        }
    }

    public void cancelNotification() {
        NotificationManager manager = manager(AllinBaseManager.getInstance().getContext());
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * The notification of the current entity; tapping it brings the game back.
     */
    public Notification buildNotification(Context context) {
        // Read once so the whole build uses one entity even if setNotificationEntity runs
        // meanwhile.
        AllinNotificationEntity entity = notificationEntity;
        createChannel(context);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // Ongoing, so not swipe-dismissible, until the entity is complete; setOnlyAlertOnce keeps
        // repeated updates under the same id from alerting again.
        builder.setSmallIcon(iconOf(context, entity.getIcon()))
                .setContentTitle(entity.getTitle())
                .setContentText(entity.getContent())
                .setOngoing(!entity.isComplete())
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // The bar's maximum of 100 matches the entity's clamped progress; a complete entity drops
        // the bar even when showProgress is still set.
        if (entity.isShowProgress() && !entity.isComplete()) {
            builder.setProgress(100, entity.getProgress(), entity.isIndeterminate());
        }
        PendingIntent contentIntent = launchIntent(context);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder.build();
    }

    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = manager(context);
        // Created only when missing, so an existing channel is left as it is.
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            // Low importance: shown in the shade without a sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * The drawable named by the game, else the app's icon, else a system icon.
     */
    private static int iconOf(Context context, String name) {
        if (!TextUtils.isEmpty(name)) {
            int id = ResourceManager.findDrawableByName(context, name);
            // Falls back to a mipmap of the same name: for "ic_launcher" kept only under mipmap,
            // the drawable lookup gives 0 and getIdentifier finds it.
            if (id == 0) {
                id = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
            }
            if (id != 0) {
                return id;
            }
        }
        int appIcon = context.getApplicationInfo().icon;
        // Every notification needs a small icon, so a system icon is used when the app has none.
        return appIcon != 0 ? appIcon : android.R.drawable.stat_notify_sync;
    }

    private static PendingIntent launchIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return null;
        }
        // NEW_TASK because the start comes from the notification, not from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 12 and up reject a PendingIntent without a mutability flag; request code 0
            // with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    private static NotificationManager manager(Context context) {
        return context == null ? null : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
