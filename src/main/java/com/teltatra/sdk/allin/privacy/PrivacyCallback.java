/*
 * Reports the player's privacy answer to the game through BaseWrapperManager.wrapperCallback,
 * using one shared instance; privacyCallback builds the data and fills in a default message before
 * it sends.
 */
package com.teltatra.sdk.allin.privacy;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the player's privacy answer to the game: module "privacy", func "showPrivacy",
 * code 1 = agreed, 0 = refused, data {"agree": boolean}.
 */
public class PrivacyCallback {

    private static final String TAG = "PrivacyCallback";
    private static final String MODULE_NAME = "privacy";
    private static final String FUNC_SHOW_PRIVACY = "showPrivacy";

    public static final int CODE_AGREE = 1;
    public static final int CODE_REFUSE = 0;

    /**
     * Holder class: the JVM creates mInstance once, on the first getInstance call.
     */
    private static class InstanceImpl {
        private static final PrivacyCallback mInstance = new PrivacyCallback();
    }

    private PrivacyCallback() {
    }

    public static PrivacyCallback getInstance() {
        return InstanceImpl.mInstance;
    }

    public void privacyCallback(int code, String msg) {
        JSONObject data = new JSONObject();
        try {
            // Only code 1 counts as agreed; for example, code 2 gives {"agree": false}.
            data.put("agree", code == CODE_AGREE);
        } catch (JSONException e) {
            Flog.e(TAG, "privacyCallback: " + e.getMessage());
        }
        String message = msg;
        // A null or empty msg becomes "agree" for code 1 and "refuse" for any other code; for
        // example, (0, "") sends "refuse".
        if (message == null || message.isEmpty()) {
            message = code == CODE_AGREE ? "agree" : "refuse";
        }
        Flog.d(TAG, "privacyCallback code: " + code + ", msg: " + message);
        // The code is passed on unchanged, even when it is neither 1 nor 0.
        BaseWrapperManager.getInstance().wrapperCallback(MODULE_NAME, FUNC_SHOW_PRIVACY, code, message, data);
    }
}
