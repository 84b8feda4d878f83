/*
 * Forwards a screenshot result to the game through BaseWrapperManager, under the component
 * "commonComp" and the function name "onScreenShotListener".
 */
package com.teltatra.sdk.allin.internaltools.screenshot;

import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;

import org.json.JSONObject;

/**
 * Tells the game about a screenshot, under "onScreenShotListener".
 */
public class ScreenShotCallback {

    public static final String FUNC_ON_SCREEN_SHOT = "onScreenShotListener";

    public static void onShotCallback(int code, String msg, JSONObject extra) {
        BaseWrapperManager.getInstance().wrapperCallback("commonComp", FUNC_ON_SCREEN_SHOT, code, msg, extra);
    }
}
