/*
 * Forwards game-notice events and their data to the shared Reporter under the game_notice module
 * tag.
 */
package com.teltatra.sdk.allin.plugin.gamenotice;

import com.teltatra.sdk.allin.base.allinbase.report.Reporter;

import java.util.Map;

public class NoticeReport {

    public static void report(String event, Map<String, Object> data) {
        Reporter.report("game_notice", "3.6.0", event, data);
    }

}
