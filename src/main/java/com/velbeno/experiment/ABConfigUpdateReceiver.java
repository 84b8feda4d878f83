package com.velbeno.experiment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Carries the main process's news to the app's other processes (multi-process mode): the user
 * changed, or new configs were stored. Only this app's processes send and receive it.
 */
public class ABConfigUpdateReceiver extends BroadcastReceiver {

    static final String ACTION_AB_CONFIG_UPDATE = "com.velbeno.experiment.ACTION_AB_CONFIG_UPDATE";
    static final String EXTRA_USER_CHANGED = "user_changed";

    public static void registerReceiver(Context context, ABConfigUpdateReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_AB_CONFIG_UPDATE);
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    /**
     * @param userChanged true: the user changed; false: new configs were stored
     */
    public static void sendBroadcast(Context context, boolean userChanged) {
        Intent intent = new Intent(ACTION_AB_CONFIG_UPDATE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_USER_CHANGED, userChanged);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_AB_CONFIG_UPDATE.equals(intent.getAction())) {
            return;
        }
        if (intent.getBooleanExtra(EXTRA_USER_CHANGED, false)) {
            ABManager.getInstance().onReceiveUserChanged();
        } else {
            ABManager.getInstance().onReceiveSwitchConfigUpdate();
        }
    }
}
