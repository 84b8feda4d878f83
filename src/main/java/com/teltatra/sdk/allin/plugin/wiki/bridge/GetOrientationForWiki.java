/*
 * Answers the page's JavaScript callback, named by the "callback" query parameter, with
 * {"orientation": n}. n comes from the activity given at construction.
 */
package com.teltatra.sdk.allin.plugin.wiki.bridge;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.BaseBridge;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

/**
 * @Desc  获取当前屏幕状态
 **/
public class GetOrientationForWiki extends BaseBridge {
    /**
     * Soft reference, so the bridge does not hold the activity strongly. Once it is cleared,
     * orientation reports 0.
     */
    private final SoftReference<Activity> activityReference;

    private static final String TAG = "GetOrientationForWiki";

    public GetOrientationForWiki(Activity activity) {
        activityReference = new SoftReference<>(activity);
    }

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        try {
            JSONObject batteryData = new JSONObject();
            batteryData.put("orientation", getScreenOrientation());
            // A missing parameter passes null as the callback name.
            String callback = uri.getQueryParameter("callback");
            evaluateJavascript(allinWebView, callback, batteryData, null);
        } catch (Exception e){
            Flog.e(TAG, "executeIFrameJS exception:" + e.getMessage());
        }
    }

    @Override
    public String getBridgeName() {
        return "getOrientationForWiki";
    }

    public Activity getActivity(){
        return activityReference.get();
    }

    /**
     * Returns 1 only for portrait. Landscape, undefined orientation and a missing activity all
     * return 0, so 0 does not distinguish them.
     */
    public int getScreenOrientation() {
        int orientation = 0;
        Activity activity = getActivity();
        if (activity != null) {
            Configuration configuration = activity.getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientation = 1;
            } else {
                orientation = 0;
            }
        }
        return orientation;
    }
}
