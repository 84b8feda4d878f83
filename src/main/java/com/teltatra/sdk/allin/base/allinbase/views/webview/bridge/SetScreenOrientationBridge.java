/*
 * Bridge handler that reads an integer from the orientation query parameter and passes it to the
 * web view's setScreenOrientation; apart from its log tag it holds no state.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.bridge;

import android.net.Uri;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;

/**
 * jsbridge://setScreenOrientation?orientation=n: asks the container for an ActivityInfo screen
 * orientation (0 landscape, 1 portrait, 6 sensor landscape, ...). A missing or non-numeric value
 * is ignored.
 */
public class SetScreenOrientationBridge extends BaseBridge {
    private static final String TAG = "SetScreenOrientationBridge";

    @Override
    public String getBridgeName() {
        return "setScreenOrientation";
    }

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        if (allinWebView == null) {
            Flog.d(TAG, "allinWebView is null");
            return;
        }
        String value = uri.getQueryParameter("orientation");
        try {
            // getQueryParameter returns null when orientation is absent, and Integer.parseInt
            // throws NumberFormatException for null as well as for text such as "abc", so one
            // catch covers both cases. Example: orientation=6 passes 6 on.
            int orientation = Integer.parseInt(value);
            Flog.d(TAG, "setScreenOrientation " + orientation);
            allinWebView.setScreenOrientation(orientation);
        } catch (NumberFormatException e) {
            Flog.d(TAG, "bad orientation: " + value);
        }
    }
}
