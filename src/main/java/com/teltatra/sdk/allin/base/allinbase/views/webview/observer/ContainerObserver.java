package com.teltatra.sdk.allin.base.allinbase.views.webview.observer;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

/**
 * Events of the container (activity or frame view) that hosts a styled web view. Every method does
 * nothing by default.
 */
public class ContainerObserver {

    /**
     * The container is gone: the activity was destroyed or the frame view removed.
     */
    public void onContainerDestroy() {
    }

    public void onKeyBoardStatusChange(boolean isShow) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Returning true consumes a back request before the web history is used.
     */
    public boolean onBackPressed(AllinWebView allinWebView) {
        return false;
    }

    /**
     * The container is closing; the web view is still alive.
     */
    public void onFinish() {
    }

    /**
     * The web view was added to parent, the view the styled web view chose for it.
     */
    public void onWebViewAttached(View parent, AllinWebView allinWebView) {
    }
}
