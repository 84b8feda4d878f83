package com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces;

import android.content.Intent;

/**
 * Receives the activity results delivered to the web page activity.
 */
public interface AllinWebActivityOnActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
