/*
 * Handles the web-page bridge call named "toggleToolbar". It reads the "hide" query parameter from
 * the call's URI and shows or hides the title bar of a container view. The view is held only
 * through a weak reference, so the bridge does not keep it alive.
 */
package com.teltatra.sdk.allin.internaltools.webview.base.bridge;

import android.net.Uri;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.BaseBridge;
import com.teltatra.sdk.allin.internaltools.webview.base.view.BaseGameWebView;

import java.lang.ref.WeakReference;

public class ToggleToolbarBridge extends BaseBridge {
    private static final String TAG = "ToggleToolbarBridge";
    private WeakReference<BaseGameWebView> mContainerRef;

    public ToggleToolbarBridge(BaseGameWebView container) {
        this.mContainerRef = new WeakReference<>(container);
    }

    @Override
    public String getBridgeName() {
        return "toggleToolbar";
    }

    @Override
    public void executeIFrameJS(AllinWebView webView, Uri uri) {
        String hideToolbar = uri.getQueryParameter("hide");
        Flog.d(TAG, "toggleToolbar:" + hideToolbar);
        // A missing "hide" parameter leaves this false, which shows the bar.
        boolean hide = false;
        if (hideToolbar != null) {
            try {
                // parseBoolean is true only for "true" in any case, so "hide=TRUE" hides while
                // "hide=1" or "hide=yes" shows.
                hide = Boolean.parseBoolean(hideToolbar);
            } catch (Exception ex) {
                hide = false;
            }
        }
        // The view may already have been collected, in which case the call is only logged.
        if (mContainerRef != null && mContainerRef.get() != null) {
            // toggleTitleBar takes a show flag, so the hide value is inverted here.
            mContainerRef.get().toggleTitleBar(!hide);
        } else {
            Flog.e(TAG, "toggleToolbar failed, mContainerRef is null");
        }
    }
}
