package com.teltatra.sdk.allin.push.kwai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.push.local.LocalPushImpl;
import com.teltatra.sdk.allin.push.local.NotificationHelper;

/**
 * Opened by a notification click (a Kwai push click through KwaiPushImpl's click interceptor, or
 * a local notification). It opens the game with the click's content as the interceptor put it,
 * extras "channel" and "originContent", and finishes. A local notification's click is reported
 * first.
 */
public class NotificationTransitActivity extends Activity {

    private static final String TAG = "NotificationTransitActivity";
    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_ORIGIN_CONTENT = "originContent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleClick(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleClick(intent);
        finish();
    }

    private void handleClick(Intent intent) {
        if (intent == null) {
            Flog.e(TAG, "no click intent");
            return;
        }
        String channel = intent.getStringExtra(EXTRA_CHANNEL);
        String originContent = intent.getStringExtra(EXTRA_ORIGIN_CONTENT);
        Flog.d(TAG, "notification click, channel = " + channel);
        if (NotificationHelper.CHANNEL_LOCAL.equals(channel)
                && intent.hasExtra(NotificationHelper.EXTRA_NOTIFICATION_ID)) {
            LocalPushImpl.getInstance().reportClick(intent.getIntExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, 0));
        }

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) {
            Flog.e(TAG, "no launch activity to hand the click to");
            return;
        }
        // SINGLE_TOP: a running game on top gets the click in onNewIntent.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launch.putExtra(EXTRA_CHANNEL, channel);
        if (originContent != null) {
            launch.putExtra(EXTRA_ORIGIN_CONTENT, originContent);
        }
        startActivity(launch);
    }
}
