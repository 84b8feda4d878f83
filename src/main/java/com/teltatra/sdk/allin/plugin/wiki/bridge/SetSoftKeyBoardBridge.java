/*
 * Registers a keyboard visibility listener on the bridge's activity. When enabled, it reports each
 * show or hide to the page by calling onKeyboardExpand with {"keyboardState": true|false}. Whether
 * events are forwarded is read at event time from softState, and the last call sets it.
 */
package com.teltatra.sdk.allin.plugin.wiki.bridge;

import android.app.Activity;
import android.net.Uri;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.BaseBridge;
import com.teltatra.sdk.allin.plugin.wiki.utils.SoftKeyBoardListener;

import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Desc 软键盘状态监听
 **/
public class SetSoftKeyBoardBridge extends BaseBridge {
    private final SoftReference<Activity> activityReference;

    /**
     * An instance field, so a later call with isSupport=false silences events from listeners
     * registered earlier by this bridge.
     */
    private boolean softState;

    private static final String TAG = "SetSoftKeyBoardBridge";

    public SetSoftKeyBoardBridge(Activity activity) {
        this.activityReference = new SoftReference<>(activity);
    }

    public Activity getActivity() {
        return activityReference.get();
    }

    @Override
    public void executeIFrameJS(AllinWebView allinWebView, Uri uri) {
        // Assigned before the activity check, so the flag changes even when no listener is
        // registered.
        this.softState = uri.getBooleanQueryParameter("isSupport", false);
        Flog.d(TAG, "wiki soft keyboard state:" + softState);
        Activity activity = getActivity();
        if (!NoneUtil.isValidActivity(activity)) {
            Flog.d(TAG, "SetSoftKeyBoardBridge activity is null");
            return;
        }

        // Each valid call registers a new listener. It captures the allinWebView passed to that
        // call.
        SoftKeyBoardListener.setListener(activity, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                handleKeyboardEvent(true);
            }

            @Override
            public void keyBoardHide(int height) {
                handleKeyboardEvent(false);
            }

            // The reported height is ignored, and only the open or closed state reaches the page.
            private void handleKeyboardEvent(boolean isOpen) {

                String msg = isOpen ? "keyBoardShow" : "keyBoardHide";
                Flog.d(TAG, msg);
                if (softState) {
                    JSONObject batteryData = new JSONObject();
                    try {
                        batteryData.put("keyboardState", isOpen);
                        // The JavaScript function name is fixed, not taken from the request.
                        evaluateJavascript(allinWebView, "onKeyboardExpand", batteryData, null);
                    } catch (JSONException e) {
                        Flog.e(TAG, "executeIFrameJS exception:" + e.getMessage());
                    }
                } else {
                    Flog.d(TAG, "soft keyboard no run evaluateJavascript");
                }
            }

        });
    }

    @Override
    public String getBridgeName() {
        return "setSoftKeyBoard";
    }
}
