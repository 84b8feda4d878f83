/*
 * ActivityLifeCycleManager calls these hooks on each registered listener: the lifecycle ones from
 * the platform callbacks, the rest from the relays that activities call. Because it is a class
 * rather than an interface, AppForegroundStatusManager can subclass it anonymously and override
 * just onStart and onStop.
 */
package com.teltatra.sdk.allin.base.allinbase.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Listener of ActivityLifeCycleManager with a no-op for every event: subclasses override the ones
 * they need (and may call super).
 */
public class ActivityLifeCycleListenerImpl {

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    /**
     * True when the key was handled.
     */
    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        // Returning false lets ActivityLifeCycleManager.onKeyDown go on asking the later
        // listeners; a subclass that returns true ends the chain at itself.
        return false;
    }
}
