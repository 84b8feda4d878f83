package com.teltatra.sdk.allin.core.wrapper;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Base of every module plugin: the game activity's lifecycle, each hook a no-op by default.
 */
public abstract class WrapperLifecycleTemplate {

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onDestroy() {
    }
}
