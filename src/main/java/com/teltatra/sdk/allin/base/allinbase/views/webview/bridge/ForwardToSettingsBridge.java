/*
 * Handles the forwardToSettings bridge call by starting the system app-details screen for the
 * package of the web view's context. The URI's query is not read, and nothing is sent back to the
 * page.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

/**
 * jsbridge://forwardToSettings: opens the system settings page of this app, e.g. so the player can
 * grant a permission the page needs.
 */
public class ForwardToSettingsBridge extends BaseBridge {
    private static final String TAG = "ForwardToSettingsBridge";

    @Override
    public String getBridgeName() {
        return "forwardToSettings";
    }

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        if (allinWebView == null || allinWebView.getContext() == null) {
            Flog.d(TAG, "allinWebView is null");
            return;
        }
        Context context = allinWebView.getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // A context that is not an activity, such as the application, can start an activity only
        // in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Flog.e(TAG, "forwardToSettings failed", e);
        }
    }
}
