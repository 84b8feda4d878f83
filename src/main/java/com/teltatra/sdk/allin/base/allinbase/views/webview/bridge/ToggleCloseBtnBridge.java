/*
 * Bridge handler that turns the hide query parameter into a visibility value for the container's
 * close button.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.bridge;

import android.net.Uri;
import android.view.View;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

/**
 * jsbridge://toggleCloseBtn?hide=true|false: hides or shows the container's close button. Like
 * toggleToolbar, only "true" hides; anything else shows.
 */
public class ToggleCloseBtnBridge extends BaseBridge {
    private static final String TAG = "ToggleCloseBtnBridge";

    @Override
    public String getBridgeName() {
        return "toggleCloseBtn";
    }

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        if (allinWebView == null) {
            Flog.d(TAG, "allinWebView is null");
            return;
        }
        // Boolean.parseBoolean ignores case and returns false for null, so hide=TRUE hides, while
        // hide=1, hide=yes or no parameter give VISIBLE. GONE, unlike INVISIBLE, also frees the
        // button's layout space.
        boolean hide = Boolean.parseBoolean(uri.getQueryParameter("hide"));
        Flog.d(TAG, "toggleCloseBtn hide=" + hide);
        allinWebView.setCloseButtonVisibility(hide ? View.GONE : View.VISIBLE);
    }
}
