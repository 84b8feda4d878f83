/*
 * Forwards the results of the commonComp lookups for game notices, game zones and server lists to
 * BaseWrapperManager.wrapperCallback. Each result is tagged with the module name and the function
 * the game called, and carries the code, message and data it was given.
 */
package com.teltatra.sdk.allin.common_comp;

import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;

import org.json.JSONObject;

/**
 * Results of the commonComp module's asynchronous lookups, sent to the game under the function's
 * name.
 */
public class CommonCompCallback {

    /**
     * Same module name that CommonCompWrapper and LogInternal answer under.
     */
    private static final String MODULE_NAME = "commonComp";

    public static void getGameNoticeCallback(int code, String msg, JSONObject data) {
        BaseWrapperManager.getInstance().wrapperCallback(MODULE_NAME, "getGameNotice", code, msg, data);
    }

    public static void getGameZoneCallback(int code, String msg, JSONObject data) {
        BaseWrapperManager.getInstance().wrapperCallback(MODULE_NAME, "getGameZone", code, msg, data);
    }

    public static void getServerListCallback(int code, String msg, JSONObject data) {
        BaseWrapperManager.getInstance().wrapperCallback(MODULE_NAME, "getServerList", code, msg, data);
    }
}
