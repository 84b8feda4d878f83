/*
 * Follows events from the game and the SDK to the backend's records. track and AllinSDK.invoke
 * send events. hive and thinking poll BackendServer.hiveEvents and BackendTracking.thinkingEvents
 * for the first record whose name and parameters match, while hiveNow and thinkingNow check once,
 * to show that something was not sent. Static fields and SDK singletons carry across methods,
 * which run in name order. The performance and ping switches are set as a system property before
 * any method runs. Covered here: replay of events from before init, plugin choice by tracking
 * type, the black list, batch retry, purchase and sign-in data, attribution, performance and ping
 * reports, trace route, extra params, DNS resolution and serialised object params.
 */
package com.teltatra.sdk.allin.core.wrapper.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.ralsatra.pao.game.GameActivity;
import com.ralsatra.pao.server.BackendServer;
import com.ralsatra.pao.server.BackendTracking;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.core.AllinReport;
import com.teltatra.sdk.allin.core.AllinSDK;
import com.teltatra.sdk.allin.core.AllinSDKTest;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.internaltools.ToolsTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracking module as the game and the other modules reach it: AllinSDK.invoke("tracking" /
 * "dns", …), Reporter/AllinReport and bus events, checked at the stand-in backend's Hive upload
 * and ThinkingData receiver. The methods run in name order on one app run.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackingTest {

    private static Activity sGame;

    @BeforeClass
    public static void switchOptionsOn() {
        // before the app's first options request
        System.setProperty(BackendServer.SWITCHES_PROPERTY, "performance,ping");
    }

    /** The app starts so far, one a method. */
    private static int sStarts;

    @Before
    public void startBackend() {
        BackendServer.start();
        // Counts one app start per method; e compares it with the random-id records at the
        // backend.
        sStarts++;
    }

    /**
     * Arguments alternate key then value; keys must be Strings, and values may be null, which
     * HashMap allows. For example, map("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
     * ArrayIndexOutOfBoundsException on reading the last value.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Builds the params of the tracking module's track function: event_name and extra, plus
     * tracking_type only when a type is given. A null type leaves the key out.
     */
    private static void track(String event, Object type, Map<String, Object> extra) {
        Map<String, Object> params = map("event_name", event, "extra", extra);
        if (type != null) {
            params.put("tracking_type", type);
        }
        AllinSDK.invoke("tracking", "track", params);
    }

    /**
     * Compares each expected value as a string with optString of its key, so 3 matches "3" and a
     * missing key gives null and fails. Null params fail. With no pairs, any non-null params pass.
     */
    private static boolean matches(JSONObject params, Object... keyValues) {
        for (int i = 0; params != null && i < keyValues.length; i += 2) {
            if (!String.valueOf(keyValues[i + 1]).equals(params.optString((String) keyValues[i], null))) {
                return false;
            }
        }
        return params != null;
    }

    /** element_params of the first Hive record of this action with these params, now; else null. */
    private static JSONObject hiveNow(String action, Object... keyValues) {
        // Scans every record so far, in the server's order.
        for (JSONObject record : BackendServer.hiveEvents()) {
            JSONObject event = record.optJSONObject("event_package");
            // Records without an event_package are skipped.
            if (event != null && action.equals(event.optString("action"))
                    && matches(event.optJSONObject("element_params"), keyValues)) {
                return event.optJSONObject("element_params");
            }
        }
        return null;
    }

    /** As hiveNow, waiting for it (the upload is batched every 3 s). */
    public static JSONObject hive(String action, Object... keyValues) throws InterruptedException {
        JSONObject[] found = {null};
        // Polls for up to a minute; gives null if the record never shows.
        AllinSDKTest.settleUntil(() -> (found[0] = hiveNow(action, keyValues)) != null);
        return found[0];
    }

    /** The first ThinkingData event of this name with these properties, now; else null. */
    private static JSONObject thinkingNow(String name, Object... keyValues) {
        for (JSONObject event : BackendTracking.thinkingEvents()) {
            // Matches on #event_name and on the properties object.
            if (name.equals(event.optString("#event_name")) && matches(event.optJSONObject("properties"), keyValues)) {
                return event;
            }
        }
        return null;
    }

    /** As thinkingNow, waiting for it. */
    private static JSONObject thinking(String name, Object... keyValues) throws InterruptedException {
        JSONObject[] found = {null};
        AllinSDKTest.settleUntil(() -> (found[0] = thinkingNow(name, keyValues)) != null);
        return found[0];
    }

    /** The callback "{module} {func}", waiting for it; the callbacks so far are then forgotten. */
    private static JSONObject callback(String module, String func) throws Exception {
        // ToolsTest.answer waits for the callback line and parses it. Clearing CALLBACKS
        // afterwards stops a repeat call in the same method from matching this answer.
        JSONObject answer = ToolsTest.answer(module + " " + func, "");
        GameActivity.CALLBACKS.clear();
        return answer;
    }

    @Test
    public void a_eventsBeforeInitAreReplayedAfterIt() throws Exception {
        // Set before the game starts, so it is in place when d checks it.
        BackendServer.setTrackingBlackList(Collections.singletonList("game_black"));
        // Reported while no game activity exists yet.
        AllinReport.report("game_early", map("step", "before_init"));
        // null params are not lost
        Reporter.report("game", "1.0", "game_early_null", null);

        // The game's start runs init, which waits for the privacy dialog's answer.
        sGame = AllinSDKTest.startGame();
        View agree = AllinSDKTest.waitForText(sGame, "同意");
        assertNotNull("the privacy dialog shows", agree);
        // Clicking lets init go on, and the held events are sent.
        agree.performClick();

        // replayed with the common params added at delivery
        JSONObject early = hive("game_early", "step", "before_init", "channel", "xiaomi");
        assertNotNull(early);
        // The same version that AllinSDKTest reads as the plugin version.
        assertEquals("3.6.30", early.optString("allin_sdk_version"));
        // the installed package's signing certificate, hashed
        assertTrue(early.optString("allin_header_sign").matches("[0-9a-f]{32}"));
        // Reporter's first argument reaches the record as allin_plugin_name.
        assertEquals("game", hive("game_early_null").optString("allin_plugin_name"));
        assertNotNull("the random-id event of the app start", hive("allin_sdk_randomid"));
        assertNotNull("attribution starts at init", hive("allin_sdk_deviceid", "result", "105"));
        // ApiMonitor: results of @Monitorable modules are reported
        assertNotNull(hive("allin_sdk_api_result", "module_name", "platform", "func_name", "init"));
        // the options of the app start (enable_network_ping on for this class) came before init:
        // a role update starts the ping loop on the SDK's hosts
        AllinSDK.invoke("platform", "updateRoleData", map("roleId", "r1"));
        // The ping record names the host and its host type, sdk.
        assertNotNull(hive("allin_sdk_network_ping", "allinPingHost", "api.online.example", "allinPingHostType", "sdk"));
        // Stops the ping loop, so its records do not keep arriving in later methods.
        AllinSDK.invoke("tracking", "stopPing", map());
    }

    @Test
    public void b_trackReachesHiveAndThinkingData() throws Exception {
        // Stage 3 is matched below as the string "3".
        track("game_level_up", null, map("stage", 3));
        JSONObject params = hive("game_level_up", "stage", 3);
        assertNotNull(params);
        assertEquals("xiaomi", params.optString("channel"));
        assertFalse(params.optString("random_id").isEmpty());
        JSONObject event = thinking("game_level_up", "stage", 3);
        assertNotNull(event);
        assertFalse(event.optString("#distinct_id").isEmpty());

        // ThinkingData renames: the mapped short names and '-' → '_'; Hive keeps the name
        track("activation", 1, map("pay-way", "x"));
        assertNotNull(thinking("allin_sdk_dspsdk_activation", "pay_way", "x"));
        assertNotNull(hive("activation", "pay-way", "x"));
    }

    @Test
    public void c_trackingTypeSelectsThePlugins() throws Exception {
        // Types come as numbers or strings: "3", 2 and "1" parse, and "abc" does not.
        track("game_type_perf", "3", map());
        track("game_type_advert", 2, map());
        track("game_type_bad", "abc", map());
        track("game_type_bi", "1", map());
        // an unparsable type is the default one: every plugin
        assertNotNull(hive("game_type_bad"));
        assertNotNull(thinking("game_type_bad"));
        assertNotNull(hive("game_type_bi"));
        // Checked once, after the waits above saw events tracked later than these, so absence here
        // shows they were not sent to that receiver.
        assertNull(hiveNow("game_type_perf"));
        assertNull(thinkingNow("game_type_perf"));
        assertNull(hiveNow("game_type_advert"));
    }

    @Test
    public void d_blackListKeepsEventsFromThinkingDataOnly() throws Exception {
        // game_black is on the black list set in a.
        track("game_black", null, map());
        track("game_white", null, map());
        assertNotNull(hive("game_black"));
        assertNotNull(thinking("game_white"));
        // Checked once, after waiting for game_white, which was tracked later.
        assertNull(thinkingNow("game_black"));
    }

    @Test
    public void e_hiveRetriesAFailedBatch() throws Exception {
        // the random-id upload of this app start is done: one a start (the class has its own JVM)
        assertTrue(AllinSDKTest.settleUntil(() -> BackendServer.hiveEvents().stream().filter(record ->
                "allin_sdk_randomid".equals(record.optJSONObject("event_package").optString("action"))).count() == sStarts));
        int before = uploads();
        long start = System.currentTimeMillis();
        // The next two Hive uploads fail.
        BackendServer.failNext("/game/hive/upload", 2);
        track("game_retry", null, map());
        // hive waits up to a minute, longer than the two retries take.
        assertNotNull(hive("game_retry"));
        // failed twice, then sent again 2 s and 4 s later
        assertEquals(3, uploads() - before);
        // 2 s + 4 s makes at least 6000 ms between the track call and the upload that succeeds.
        assertTrue(System.currentTimeMillis() - start >= 6000);
    }

    /**
     * Counts every request line naming the Hive upload path, failed ones included.
     */
    private static int uploads() {
        int count = 0;
        for (String request : BackendServer.requests()) {
            if (request.contains("/game/hive/upload")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void f_purchaseEventGivesThePurchaseReport() throws Exception {
        // Posted straight on the bus, with no purchase call before it.
        KwaiEventBus.buildEvent().setTag("purchase_event").put("pay_result", new JSONObject()
                .put("price", "600").put("productId", "pao_gem_60").put("currencyType", "CNY")).post();
        // productId, price and currencyType show up as item_id, value and currency.
        assertNotNull(hive("allin_sdk_dspsdk_purchase", "item_id", "pao_gem_60", "value", "600", "currency", "CNY"));
        assertNotNull(thinking("allin_sdk_dspsdk_purchase", "item_id", "pao_gem_60"));
    }

    @Test
    public void g_signInSetsTheThinkingDataAccount() throws Exception {
        // The same steps as BackendTest's sign-in: upgrade marked completed, and the looper moved
        // 1.1 s before the call.
        AllinDataManager.getInstance().setUpgradeCompletedStatus(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AllinSDK.invoke("platform", "login", map());
        assertEquals(1, callback("platform", "login").getInt("code"));
        // The SDK user ID that the records below must carry.
        String gameId = AllinDataManager.getInstance().getUserData().getSdkUserId();

        track("game_signed_in", null, map());
        // The SDK user ID appears as #account_id at one receiver and as game_id at Hive.
        assertEquals(gameId, thinking("game_signed_in").optString("#account_id"));
        assertEquals(gameId, hive("game_signed_in").optString("game_id"));

        // Moves the looper 1.1 s before logout, as before login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AllinSDK.invoke("platform", "logout", map());
        assertEquals(1, callback("platform", "logout").getInt("code"));
        track("game_signed_out", null, map());
        // After logout, events carry no #account_id.
        assertFalse(thinking("game_signed_out").has("#account_id"));
    }

    @Test
    public void h_attributionAsksTheBackend() throws Exception {
        // The request log size is noted, so only requests made after the event are examined.
        int before = BackendServer.requests().size();
        int results = deviceIdResults();
        // An empty received_af_id event starts the attribution request.
        KwaiEventBus.buildEvent().setTag("received_af_id").post();
        AllinSDKTest.settleUntil(() -> deviceIdResults() != results);
        // Exactly one more deviceid record with result "1".
        assertEquals(results + 1, deviceIdResults());
        List<String> requests = BackendServer.requests().subList(before, BackendServer.requests().size());
        // Both hosts were asked: the api host and the ipv6 host.
        assertTrue(requests.contains("POST api.online.example/game/attribution/active"));
        assertTrue(requests.contains("POST ipv6.online.example/game/attribution/active"));
    }

    /** allin_sdk_deviceid records at Hive with result "1" (the backend took the attribution). */
    private static int deviceIdResults() {
        // Counts records over the whole run, so callers compare against a count taken earlier.
        int count = 0;
        for (JSONObject record : BackendServer.hiveEvents()) {
            JSONObject event = record.optJSONObject("event_package");
            if ("allin_sdk_deviceid".equals(event.optString("action"))
                    && matches(event.optJSONObject("element_params"), "result", "1")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void i_performanceReportsFollowTheOptionsAndPingRuns() throws Exception {
        // the options say is_performance_report (switched on for this class)
        AllinSDK.invoke("tracking", "reportSceneAction", map("sceneName", "battle", "action", "enter"));
        // fps 60 is matched below as the string "60".
        AllinSDK.invoke("tracking", "reportTargetFPS", map("fps", 60));
        assertNotNull(hive("allin_sdk_performance_scene", "allinScene", "battle", "allinSceneAction", "enter"));
        assertNotNull(hive("allin_sdk_performance_deviceInfo", "targetFps", "60"));

        // Custom hosts and params: the ping targets localhost, and each record carries zone z1 and
        // the resolved IP.
        AllinSDK.invoke("tracking", "setPingConfig", map("hosts", Arrays.asList("localhost"),
                "custom_params", map("zone", "z1")));
        AllinSDK.invoke("tracking", "startPing", map());
        assertNotNull(hive("allin_sdk_network_ping", "allinPingHost", "localhost", "zone", "z1",
                "allinPingIp", "127.0.0.1"));
        // Stopped so ping records do not continue past this method.
        AllinSDK.invoke("tracking", "stopPing", map());
        // network events are not for ThinkingData
        assertNull(thinkingNow("allin_sdk_network_ping"));
    }

    @Test
    public void j_traceRouteReportsItsResult() throws Exception {
        // A host that resolves gives result 1 and a route that contains its address.
        AllinSDK.invoke("tracking", "traceRoute", map("host", "localhost"));
        JSONObject trace = hive("allin_sdk_diagnosis_trace_route", "host", "localhost", "result", 1);
        assertNotNull(trace);
        assertTrue(trace.optString("route").contains("127.0.0.1"));
        // No host gives 50000, and a name that does not resolve gives 50001.
        AllinSDK.invoke("tracking", "traceRoute", map());
        assertNotNull(hive("allin_sdk_diagnosis_trace_route", "result", 50000));
        AllinSDK.invoke("tracking", "traceRoute", map("host", "game.unmapped.invalid"));
        assertNotNull(hive("allin_sdk_diagnosis_trace_route", "host", "game.unmapped.invalid", "result", 50001));
    }

    @Test
    public void k_extraReportParamsGoOnLaterEvents() throws Exception {
        // Set once; it applies to events tracked after it, such as the next one.
        AllinSDK.invoke("tracking", "setExtraReportParams", map("campaign", "spring", "channel", "other"));
        track("game_extra", null, map());
        // added where absent, never over the SDK's own params
        assertNotNull(hive("game_extra", "campaign", "spring", "channel", "xiaomi"));
        assertNotNull(thinking("game_extra", "campaign", "spring"));
    }

    @Test
    public void l_dnsResolvesDomains() throws Exception {
        // A mixed list: localhost resolves, and .invalid is a reserved top-level name that does
        // not resolve.
        AllinSDK.invoke("dns", "resolveDomains", map("domains", Arrays.asList("localhost", "game.unmapped.invalid")));
        JSONObject answer = callback("dns", "resolveDomains");
        assertEquals(1, answer.getInt("code"));
        JSONObject data = answer.getJSONObject("data");
        // domains maps each resolved host to a list of addresses, and failed lists the hosts with
        // none.
        assertEquals("127.0.0.1", data.getJSONObject("domains").getJSONArray("localhost").getString(0));
        assertEquals("game.unmapped.invalid", data.getJSONArray("failed").getString(0));

        // An empty list gives 50000, and a single string in place of a list gives 50002.
        AllinSDK.invoke("dns", "resolveDomains", map("domains", Collections.emptyList()));
        assertEquals(50000, callback("dns", "resolveDomains").getInt("code"));
        AllinSDK.invoke("dns", "resolveDomains", map("domains", "game.unmapped.invalid"));
        assertEquals(50002, callback("dns", "resolveDomains").getInt("code"));
    }

    @Test
    public void m_objectParamsReachHiveSerialised() throws Exception {
        // the local-push call report carries its DateComponent
        AllinSDK.invoke("push", "scheduleLocalNotification", map("id", 9, "title", "T", "body", "B",
                "pushMode", 1, "dateComponents", map("hour", 8)));
        // push_task_id 9 is matched as "9".
        JSONObject params = hive("allin_sdk_local_push_call", "push_task_id", 9);
        assertEquals(8, params.getJSONObject("date_components").getInt("hour"));
    }

    @Test
    public void n_aNullTargetFpsIsNotReported() throws Exception {
        // The null fps after 60 leaves 60 in place: the later picture-quality record still reports
        // targetFps 60.
        AllinSDK.invoke("tracking", "reportTargetFPS", map("fps", 60));
        AllinSDK.invoke("tracking", "reportTargetFPS", map("fps", null));
        AllinSDK.invoke("tracking", "reportPictureQuality", map("pictureQuality", "game_high"));
        assertEquals("60", hive("allin_sdk_performance_deviceInfo", "pictureQuality", "game_high").optString("targetFps"));
    }
}
