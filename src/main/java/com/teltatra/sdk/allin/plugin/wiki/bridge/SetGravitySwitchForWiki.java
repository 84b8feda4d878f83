/*
 * Switches the activity between free rotation and sensor landscape. The page chooses through the
 * "isSupport" query parameter.
 */
package com.teltatra.sdk.allin.plugin.wiki.bridge;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.BaseBridge;

import java.lang.ref.SoftReference;

/**
 * @Desc 设置是否支持重力感应
 **/
public class SetGravitySwitchForWiki extends BaseBridge {
    private final SoftReference<Activity> activityReference;

    private static final String TAG = "setGravitySwitchForWiki";

    public SetGravitySwitchForWiki(Activity activity) {
        activityReference = new SoftReference<>(activity);
    }

    public Activity getActivity(){
        return activityReference.get();
    }

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {

        // getBooleanQueryParameter gives false when the parameter is missing or equals "false" or
        // "0". Here true means rotation is unlocked.
        boolean remove = uri.getBooleanQueryParameter("isSupport", false);
        Flog.d(TAG, "wiki gravity bridge switch:" + remove);
        Activity activity = getActivity();
        if (activity != null){
            if (remove){
                // UNSPECIFIED lets the system choose the orientation.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                // SENSOR_LANDSCAPE keeps landscape, in either direction by the sensor.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            Flog.d(TAG, "activity is null");
        }

    }

    @Override
    public String getBridgeName() {
        return "setGravitySwitchForWiki";
    }
}
