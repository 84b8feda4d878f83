package com.teltatra.sdk.allin.comp.keep_alive;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.AppForegroundStatusManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.comp.keep_alive.notification.AllinKeepALiveNotificationManager;

/**
 * Foreground service that keeps the game's process alive while it is in the background, showing
 * the keep-alive notification. Each time the game goes to the background the notification is
 * re-posted with the latest values (progress set while in the foreground is not drawn).
 */
public class AllinForegroundService extends Service {
    private static final String TAG = "AllinKeepAlive";

    private final AppForegroundStatusManager.AppForegroundChangeListener foregroundChangeListener =
            new AppForegroundStatusManager.AppForegroundChangeListener() {
                @Override
                public void onForegroundChanged(boolean isInForeground, int appUjType, long foregroundDurationInMills,
                                                Activity activity) {
                    if (!isInForeground) {
                        AllinKeepALiveNotificationManager.getInstance().updateNotification(AllinForegroundService.this);
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        AppForegroundStatusManager.getInstance().registerForegroundChangeListener(foregroundChangeListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(AllinKeepALiveNotificationManager.NOTIFICATION_ID,
                        AllinKeepALiveNotificationManager.getInstance().buildNotification(this),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(AllinKeepALiveNotificationManager.NOTIFICATION_ID,
                        AllinKeepALiveNotificationManager.getInstance().buildNotification(this));
            }
            Flog.d(TAG, "keep-alive service in foreground");
        } catch (Exception e) {
            // For example when the system refuses a foreground start from the background.
            Flog.e(TAG, "keep-alive service could not go foreground: " + e.getMessage());
            stopSelf();
        }
        // Not restarted by the system: keep-alive lasts as long as the game asked for it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AppForegroundStatusManager.getInstance().unregisterForegroundChangeListener(foregroundChangeListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        Flog.d(TAG, "keep-alive service stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
