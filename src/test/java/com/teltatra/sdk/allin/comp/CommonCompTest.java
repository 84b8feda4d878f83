/*
 * Drives the game's commonComp calls through Robolectric and checks the callbacks, reported
 * events, views, started intents and backend requests that follow. Each test goes through call(),
 * which advances the main looper past the click filter, clears the captured callbacks and reports,
 * and invokes the SDK. answer, code and data then read the matching callback, while report, find,
 * view and shown inspect the reporter log and the game's window. The first test, a_, builds the
 * game activity, accepts the consent dialog and installs the report and activity-start recorders
 * that every later test relies on, so the tests only pass when run in name order.
 */
package com.teltatra.sdk.allin.comp;

import static com.teltatra.sdk.allin.core.AllinSDKTest.findText;
import static com.teltatra.sdk.allin.core.AllinSDKTest.settle;
import static com.teltatra.sdk.allin.core.AllinSDKTest.settleUntil;
import static com.teltatra.sdk.allin.core.AllinSDKTest.waitForText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralsatra.pao.game.Device;
import com.ralsatra.pao.game.GameActivity;
import com.ralsatra.pao.server.BackendSensitive;
import com.ralsatra.pao.server.BackendServer;
import com.ralsatra.pao.server.BackendUpload;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.base.allinbase.utils.FileUtil;
import com.teltatra.sdk.allin.comp.keep_alive.AllinForegroundService;
import com.teltatra.sdk.allin.comp.keep_alive.notification.AllinKeepALiveNotificationManager;
import com.teltatra.sdk.allin.core.AllinSDK;
import com.teltatra.sdk.allin.core.allin.log.LogReportManager;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.internaltools.ToolsTest;
import com.teltatra.sdk.allin.plugin.quickjump.QuickJumpDelegate;
import com.teltatra.sdk.allin.plugin.quickjump.internal.webview.QuickJumpWebViewActivity;
import com.teltatra.sdk.allin.plugin.simulator_checker.SimulatorChecker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

/**
 * The commonComp components as the game calls them (AllinSDK.invoke("commonComp", …)) against the
 * stand-in backend: quick-jump, gateway, notice, sensitive words, location, keep-alive, log and
 * upload, the mock float and the emulator check. Methods run in name order and share one app run.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = {CommonCompTest.DeviceCpu.class, CommonCompTest.DeviceFiles.class})
public class CommonCompTest {

    // Built once by the first test and reused by the later ones, which pause, stop, restart and
    // resume it around background checks.
    private static ActivityController<GameActivity> sController;
    // The game activity whose decor view find() searches; it stays null until a_ has run.
    private static Activity sGame;
    // Each entry is "event {params}" as the reporter set in a_ appends it. A copy-on-write list
    // lets report() iterate while the reporter adds entries.
    private static final List<String> REPORTS = new CopyOnWriteArrayList<>();
    // Every intent the game starts, appended by the activity monitor installed in a_; tests read
    // the last entry to see what a click opened.
    private static final List<Intent> STARTED = new CopyOnWriteArrayList<>();

    // The backend is started again before every test method, since each method runs in its own
    // Robolectric environment.
    @Before
    public void startBackend() {
        BackendServer.start();
    }

    /**
     * Calls commonComp (platform for updateRoleData) as the game does, past the 1 s fast-click
     * filter. Robolectric sets its clock back for each method: call a guarded function in one only.
     */
    private static void call(String func, Object... keyValues) throws InterruptedException {
        // Idling 1100 ms on the main looper moves the clock past the 1 s fast-click window, so
        // back-to-back calls in one test are not dropped as repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Clearing both logs here makes answer() and report() see only what this call produced,
        // not leftovers from the previous call.
        GameActivity.CALLBACKS.clear();
        REPORTS.clear();
        // updateRoleData belongs to the platform plugin, so it is routed there; every other
        // function name goes to commonComp.
        AllinSDK.invoke(func.equals("updateRoleData") ? "platform" : "commonComp", func, params(keyValues));
        // A short settle lets synchronous callbacks arrive; tests that expect slower results wait
        // for them on their own.
        settle(100);
    }

    /** The callback "commonComp {func}", waiting for it, as {"code","msg","data"}. */
    private static JSONObject answer(String func) throws Exception {
        // The empty second argument is passed through to ToolsTest.answer unchanged.
        return ToolsTest.answer("commonComp " + func, "");
    }

    private static int code(String func) throws Exception {
        return answer(func).getInt("code");
    }

    private static JSONObject data(String func) throws Exception {
        return answer(func).getJSONObject("data");
    }

    // Pairs are read two at a time, so params("zoneId", 1, "level", 5) gives {zoneId=1, level=5}.
    // An odd number of arguments throws at keyValues[i + 1], and a repeated key keeps its last
    // value.
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The last report of that event since the last call, as "event {params}". */
    private static String report(String event) {
        String last = null;
        for (String line : REPORTS) {
            // Matching event plus a space stops a longer event name that shares the prefix from
            // counting. Because the scan never stops early, the last matching line wins, and null
            // comes back when there is none.
            last = line.startsWith(event + " ") ? line : last;
        }
        return last;
    }

    /** The view of that id name over the game, null when none shows. */
    private static View find(String name) {
        // The id is looked up by name in the game's package, and the search starts from the decor
        // view, so dialogs and pop-ups added to the game window are found too.
        return sGame.getWindow().getDecorView().findViewById(sGame.getResources().getIdentifier(name, "id", sGame.getPackageName()));
    }

    /** The view of that id name over the game, waiting for it to show. */
    private static View view(String name) throws InterruptedException {
        // The view is looked up twice: once while waiting for it to appear and once more to return
        // it.
        settleUntil(() -> find(name) != null);
        return find(name);
    }

    /** The view of that id name if it shows over the game within 5 s: for one that is not to show. */
    private static View shown(String name) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s, and the loop stops early once the view appears.
        // A null result therefore means the view stayed absent for the whole window.
        for (int i = 0; i < 100 && find(name) == null; i++) {
            settle(50);
        }
        return find(name);
    }

    /** The game updates its role; waits for the quick-jump config then fetched for it. */
    private static void updateRole(int level, Object timing) throws Exception {
        // The current config item is captured by reference; the wait below ends only when the
        // model holds a different object, that is, after a fresh fetch replaced it.
        Object config = QuickJumpDelegate.getInstance().getModel().findItem("login_popup");
        // update_timing is passed as given, so callers can use a number or text; a_ shows that 0
        // fetches the quick-jump config and 1 does not.
        call("updateRoleData", "level", level, "serverId", "101", "zoneId", "1", "update_timing", timing);
        settleUntil(() -> QuickJumpDelegate.getInstance().getModel().findItem("login_popup") != config);
    }

    // Besides checking the config load, this test sets up what every later test uses: the game,
    // the consent click, the activity monitor and the reporter.
    @Test
    public void a_quickJumpConfigLoadsAtTheRoleUpdate() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(GameActivity.EXTRA_CONFIG, "{}");
        // Device is prepared before the activity is built, so the game sees that device state from
        // onCreate onward.
        Device.setUp();
        sController = Robolectric.buildActivity(GameActivity.class, intent).setup();
        sGame = sController.get();
        // Robolectric makes a new environment per method: record the game's activity starts here
        ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent started) {
                STARTED.add(started);
                return null;
            }
        });
        // The game shows this text in a dialog after launch; clicking it lets the rest of the SDK
        // proceed.
        waitForText(sGame, "同意");
        findText(sGame.getWindow().getDecorView(), "同意").performClick();
        settle(300);
        // Both reporter overloads write the same "event {params}" form, so report() does not need
        // to know which one fired; the sdkId and type arguments are dropped.
        Reporter.setReporter(new Reporter.IReporter() {
            public void report(int type, String event, Map<String, Object> params) {
                REPORTS.add(event + " " + params);
            }

            public void report(String sdkId, String event, Map<String, Object> params) {
                REPORTS.add(event + " " + params);
            }
        });

        // No role has been updated yet, so no quick-jump config exists and the key is expected to
        // answer 20101.
        call("checkQuickJumpEnable", "key", "login_popup");
        assertEquals(20101, code("checkQuickJumpEnable"));
        call("updateRoleData", "level", 5, "serverId", "101", "zoneId", "1", "update_timing", 1);
        // With update_timing 1 the role update must not request the quick-jump config; only timing
        // 0 in the next call fetches it.
        assertFalse(BackendServer.requests().toString().contains("/game/quickjump/config"));
        updateRole(5, 0);
        assertTrue(BackendServer.requests().toString()
                .contains("/game/quickjump/config?app_id=pao_game&channel=xiaomi&server_id=101&role_level=5"));
        // The config now has this key with function_type 1 and a count of 3, which later tests
        // lower by hiding images.
        call("checkQuickJumpEnable", "key", "login_popup");
        assertEquals("{\"key\":\"login_popup\",\"function_type\":1,\"count\":3}",
                data("checkQuickJumpEnable").toString());
        // the timing may come as text
        updateRole(12, "0");
        // The text "0" is treated like the number 0 and triggers a refetch for level 12.
        assertTrue(BackendServer.requests().toString().contains("role_level=12"));
        // An unknown key gets the same 20101 answer as a key before any config has loaded.
        call("quickJump", "key", "no_such_key");
        assertEquals(20101, code("quickJump"));
    }

    @Test
    public void b_photoPopUpsJumpCloseAndHide() throws Exception {
        // imageRect asks for a 16:9 image at 80 percent width. The layout 256 wide is 80 percent
        // of a 320-pixel width, and 256 × 9 / 16 = 144 high.
        call("quickJump", "key", "login_popup", "imageRect", params("imageRatio", "16_9", "widthScale", "80"));
        assertEquals(1, code("quickJump"));
        assertEquals(256, view("root_layout").getLayoutParams().width);
        assertEquals(144, view("root_layout").getLayoutParams().height);
        assertTrue(report("allin_sdk_kwaijump_dialog_show").contains("jump_img_name=event"));
        // the H5 image opens the web page for a result; coming back shows the next image
        view("iv_image").performClick();
        // The last started intent is the one the image click just produced.
        Intent h5 = STARTED.get(STARTED.size() - 1);
        assertTrue(h5.getStringExtra(QuickJumpWebViewActivity.EXTRA_URL).endsWith("/game/quickjump/page?name=event"));
        // Given the intent with its URL, the web activity stays open, while the one built with no
        // intent below finishes at once.
        assertFalse(Robolectric.buildActivity(QuickJumpWebViewActivity.class, h5).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(QuickJumpWebViewActivity.class).setup().get().isFinishing());
        REPORTS.clear();
        // The web page's return is delivered through AllinSDK.onActivityResult with request code
        // 20100, and that is what moves the round on to the next image.
        AllinSDK.onActivityResult(sGame, 20100, Activity.RESULT_OK, null);
        settleUntil(() -> report("allin_sdk_kwaijump_dialog_show") != null);
        assertTrue(report("allin_sdk_kwaijump_dialog_show").contains("jump_img_name=shop"));
        // the in-app image hands the link to the game; the next call goes on with the third image
        view("iv_image").performClick();
        assertEquals("pao://shop/gems", data("onInnerJumpCallback").getString("jump_link"));
        assertTrue(data("onInnerJumpCallback").getBoolean("has_next"));
        // After an in-app jump the pop-up is closed, and the next quickJump call resumes with the
        // third image of the round.
        assertNull(shown("root_layout"));
        call("quickJump", "key", "login_popup");
        assertTrue(report("allin_sdk_kwaijump_dialog_show").contains("jump_img_name=community"));
        view("iv_close").performClick();
        assertNull(shown("root_layout"));

        // a new round starts over; "not today" on the first image hides it
        call("quickJump", "key", "login_popup");
        // Ticking the check box before closing hides this image; the close report carries
        // repeat_check=1 and the round moves on to the next image.
        view("checkable_text_view").performClick();
        view("iv_close").performClick();
        settleUntil(() -> report("allin_sdk_kwaijump_dialog_close") != null);
        assertTrue(report("allin_sdk_kwaijump_dialog_close").contains("repeat_check=1"));
        assertTrue(report("allin_sdk_kwaijump_dialog_show").contains("jump_img_name=shop"));
        call("checkQuickJumpEnable", "key", "login_popup");
        // The count goes from the configured 3 to 2, since one of the three images is now hidden
        // for today.
        assertEquals(2, data("checkQuickJumpEnable").getInt("count"));

        // a reload with fewer images (no event page from level 30) does not restart the round
        updateRole(30, 0);
        // After the level 30 reload the round keeps its position, so the third image, community,
        // shows rather than the first.
        call("quickJump", "key", "login_popup");
        assertTrue(report("allin_sdk_kwaijump_dialog_show").contains("jump_img_name=community"));
    }

    @Test
    public void b_photoPopUpsShownAgainLeaveNoLayer() throws Exception {
        // an image still shows: a second call shows the next image in the same view
        assertNotNull(view("root_layout"));
        call("quickJump", "key", "login_popup");
        assertNotNull(report("allin_sdk_kwaijump_dialog_show"));
        // closing every image of the round leaves nothing over the game
        for (int i = 0; i < 3 && find("root_layout") != null; i++) {
            view("iv_close").performClick();
            settle(300);
        }
        assertNull(shown("root_layout"));
    }

    @Test
    public void c_bannerAndMarketPrompt() throws Exception {
        // The same 16:9, 80 percent sizing as the photo pop-up gives the pager 256 × 144.
        call("quickJump", "key", "activity_banner", "imageRect", params("imageRatio", "16_9", "widthScale", "80"));
        ViewPager pager = (ViewPager) view("vp_banner");
        assertEquals(256, pager.getLayoutParams().width);
        assertEquals(144, pager.getLayoutParams().height);
        // On the first page there is no previous button; once the pager reaches page 1 it becomes
        // visible.
        assertEquals(View.GONE, view("btn_previous").getVisibility());
        view("btn_next").performClick();
        settleUntil(() -> pager.getCurrentItem() == 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, view("btn_previous").getVisibility());
        view("btn_close").performClick();
        assertNull(shown("vp_banner"));
        // Closing with the close button is reported with close_type=1.
        assertTrue(report("allin_sdk_kwaijump_dialog_close").contains("close_type=1"));

        call("quickJump", "key", "rate_us");
        assertEquals("喜欢《Pao》吗？", ((TextView) view("dialog_title")).getText().toString());
        // The rating prompt shows only its positive button.
        assertEquals(View.GONE, view("dialog_negative_button").getVisibility());
        // back closes the prompt as its close button does
        sGame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shown("dialog_title"));
        assertTrue(report("allin_sdk_kwaijump_dialog_close").contains("close_type=1"));
        call("quickJump", "key", "rate_us");
        view("dialog_positive_button").performClick();
        // The positive button opens the store page, read from the last started intent's data.
        assertEquals("market://details?id=com.ralsatra.pao", STARTED.get(STARTED.size() - 1).getDataString());
        assertNull(shown("dialog_title"));
    }

    @Test
    public void d_gatewayListsAndRoles() throws Exception {
        // The first call already waits through the filter; the direct invoke right after it lands
        // within 1 s and must be dropped, leaving one callback.
        call("getGameZone");
        AllinSDK.invoke("commonComp", "getGameZone", params());
        settle(500);
        assertEquals(2, data("getGameZone").getJSONArray("zoneList").length());
        assertEquals("a second call within 1 s is dropped", 1, GameActivity.CALLBACKS.size());
        assertTrue(report("allin_sdk_gate_getgamezone_result").contains("dataSource=cdn"));
        // Failing the next zone-list fetch makes the SDK fall back to the server, which the report
        // marks with dataSource=server instead of cdn.
        BackendServer.failNext("/bs2/image-easydata/game/gateway/zone-list", 1);
        call("getGameZone");
        assertEquals(1, code("getGameZone"));
        assertTrue(report("allin_sdk_gate_getgamezone_result").contains("dataSource=server"));
        call("getServerList", "zoneId", "1");
        assertEquals(11, data("getServerList").getJSONArray("serverList").length());
        call("getAllZoneList");
        assertTrue(data("getAllZoneList").getJSONArray("zoneList").getJSONObject(0).has("serverList"));
        // the gateway plugin is marked monitorable: its results are reported
        assertTrue(report("allin_sdk_api_result").contains("func_name=getAllZoneList"));
        call("getAllServerList", "zoneId", 1);
        assertEquals(12, data("getAllServerList").getJSONArray("serverList").length());
        call("getEntireZoneList");
        assertEquals(3, data("getEntireZoneList").getJSONArray("zoneList").length());
        call("queryGameServerInfo");
        assertTrue(data("queryGameServerInfo").has("recommendServer"));
        // Zone 10 is not in the list and answers 10002; a zoneId that is not a number answers
        // 20026.
        call("getServerList", "zoneId", 10);
        assertEquals(10002, code("getServerList"));
        call("getServerList", "zoneId", "abc");
        assertEquals(20026, code("getServerList"));
        // Before login, the role query answers 10003.
        call("getRoleList");
        assertEquals(10003, code("getRoleList"));

        // signed in: the game's filters reach the role query
        AllinDataManager.getInstance().setUpgradeCompletedStatus(true);
        AllinSDK.invoke("platform", "login", params());
        settleUntil(() -> AllinDataManager.getInstance().isLoginSuccess());
        // The zoneId filter reaches the query, so only the role in zone 2 comes back, while the
        // account info below still counts both roles.
        call("getRoleList", "zoneId", 2);
        JSONArray roles = data("getRoleList").getJSONArray("roleList");
        assertEquals(1, roles.length());
        assertEquals(2, roles.getJSONObject(0).getInt("zoneId"));
        call("queryGameAccountInfo");
        assertEquals(2, data("queryGameAccountInfo").getInt("roleCount"));
    }

    @Test
    public void e_noticeAndSensitiveWords() throws Exception {
        call("getGameNotice", "gameNoticeType", 1);
        assertEquals(2, data("getGameNotice").getJSONArray("list").length());
        // A gameNoticeType that is not a number answers 20000.
        call("getGameNotice", "gameNoticeType", "x");
        assertEquals(20000, code("getGameNotice"));
        // The results come back in the order of the input texts, so index 0 is the first text and
        // index 1 the second.
        call("checkSensitiveWords", "texts", new JSONArray().put("开外挂").put("你好"));
        JSONArray result = data("checkSensitiveWords").getJSONArray("sensitiveResult");
        assertTrue(result.getJSONObject(0).getBoolean("isSensitive"));
        assertFalse(result.getJSONObject(1).getBoolean("isSensitive"));
        // Breaking the next sensitive-word request turns the check into error code 20204.
        BackendSensitive.breakNext(1);
        call("checkSensitiveWords", "texts", new JSONArray().put("你好"));
        assertEquals(20204, code("checkSensitiveWords"));
    }

    @Test
    public void f_locationIsReverseGeocoded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) sGame.getSystemService(Context.LOCATION_SERVICE);
        // The location call is made first and the fix is simulated after it, so the pending
        // request is what receives the fix; locationType 1 goes with this GPS fix.
        call("getLocationDetail");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        shadowOf(manager).simulateLocation(fix);
        assertEquals(1, data("getLocationDetail").getInt("locationType"));
        // The address text is built from the coordinates in degrees with N and E.
        assertEquals("31.2304°N, 121.4737°E",
                data("getLocationDetail").getJSONObject("address").getString("address"));

        // A timeout given as text, "1000", is honoured: idling 1100 ms without a fix passes it and
        // answers 20902.
        call("getLocationDetail", "timeout", "1000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(20902, code("getLocationDetail"));
        // With every provider off, the call answers 20901 instead of waiting for the timeout.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        call("getLocationDetail");
        assertEquals(20901, code("getLocationDetail"));
    }

    @Test
    public void f_locationWithoutGpsOrNetworkFailsAtOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) sGame.getSystemService(Context.LOCATION_SERVICE);
        // as on a phone, the passive provider stays on when GPS and network location are off
        shadowOf(manager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        call("getLocationDetail");
        assertEquals(20901, code("getLocationDetail"));
        assertTrue(shadowOf(manager).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void g_keepAliveShowsItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        call("startKeepAlive", "notificationTitle", "下载中", "notificationContent", "资源包");
        assertEquals(1, code("startKeepAlive"));
        // The started-service intent the SDK sent is used to build and start the foreground
        // service by hand, so its notification can be read.
        AllinForegroundService service = Robolectric.buildService(AllinForegroundService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("下载中", shown.extras.getString(Notification.EXTRA_TITLE));
        // in the background the progress is drawn
        sController.pause().stop();
        call("keepAliveProgress", "progress", 40, "showProgress", true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(nm).getNotification(AllinKeepALiveNotificationManager.NOTIFICATION_ID);
        assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        sController.restart().resume();

        // The stop is timed, so nothing has stopped yet; idling 2100 ms passes the 2 s delay and
        // the service stop appears.
        call("stopKeepAliveInSeconds", "time", 2);
        assertNull(shadowOf(app).getNextStoppedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNotNull(shadowOf(app).getNextStoppedService());
        // The service was built by hand, so its onDestroy is called here to run the teardown the
        // stop would trigger.
        service.onDestroy();
        // the timed stop ends keep-alive: the game hears it, and progress draws no notification
        assertEquals(1, code("stopKeepAlive"));
        sController.pause().stop();
        // After the timed stop, progress in the background posts no notification under the
        // keep-alive id.
        call("keepAliveProgress", "progress", 60);
        assertNull(shadowOf(nm).getNotification(AllinKeepALiveNotificationManager.NOTIFICATION_ID));
        sController.restart().resume();
        // A plain stopKeepAlive when keep-alive has already ended still answers 1 and leaves no
        // notification.
        call("stopKeepAlive");
        assertEquals(1, code("stopKeepAlive"));
        assertNull(shadowOf(nm).getNotification(AllinKeepALiveNotificationManager.NOTIFICATION_ID));
    }

    @Test
    public void g_keepAliveWithNoTextsShowsTheDefaults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without title or content, the notification uses the SDK's default texts checked below.
        call("startKeepAlive");
        AllinForegroundService service = Robolectric.buildService(AllinForegroundService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("游戏正在运行", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("游戏在后台继续运行，点击返回游戏", shown.extras.getString(Notification.EXTRA_TEXT));
        // Stopping here leaves no keep-alive running for the tests that follow.
        call("stopKeepAlive");
    }

    @Test
    public void h_logUploadAndFeedback() throws Exception {
        // A warning-level line that is later looked for inside the uploaded log archive.
        call("log", "msg", "comp-test-log-line", "level", "w");
        call("uploadLog");
        assertEquals(1, code("uploadLog"));
        List<BackendServer.LogUpload> uploads = BackendServer.logUploads();
        String logs = "";
        // Every entry of the last uploaded zip is read and joined, so the line is found whichever
        // file holds it.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(uploads.get(uploads.size() - 1).zip))) {
            while (zip.getNextEntry() != null) {
                logs += new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(logs.contains("comp-test-log-line"));

        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "save data".getBytes(StandardCharsets.UTF_8));
        call("upload", "taskId", "t1", "localFilePath", file.getPath());
        // Upload progress and completion come as separate callbacks; the wait ends when an
        // onComplete one has arrived.
        settleUntil(() -> GameActivity.CALLBACKS.toString().contains("onComplete"));
        assertTrue(GameActivity.CALLBACKS.get(0).contains("\"callback\":\"onProgress\""));
        String last = GameActivity.CALLBACKS.get(GameActivity.CALLBACKS.size() - 1);
        // The callback text is parsed from its first brace, so any prefix before the JSON is
        // skipped.
        JSONObject done = new JSONObject(last.substring(last.indexOf('{')));
        assertEquals(1, done.getInt("code"));
        String resourceId = done.getJSONObject("data").getJSONObject("result").getString("resourceId");
        // The resourceId in the result fetches the stored bytes back from the backend, which must
        // match the file written above.
        assertEquals("save data", new String(BackendUpload.file(resourceId), StandardCharsets.UTF_8));
        // A missing local file fails through the onUploadListener callback with 20302.
        call("upload", "taskId", "t2", "localFilePath", "/no/such/file");
        assertEquals(20302, code("onUploadListener"));

        // feedback sends the SDK log along
        call("feedback", "reportType", "bug", "extend", params("page", "shop"));
        settleUntil(() -> report("allin_sdk_feedBack_report") != null);
        // The regex keeps the first quoted word-character id inside reportLogfiles, and that id
        // must name a file the backend stored.
        String logFile = report("allin_sdk_feedBack_report").replaceAll(".*reportLogfiles=\\[\"(\\w+)\"].*", "$1");
        assertNotNull(BackendUpload.file(logFile));
    }

    @Test
    public void i_mockFloatAndEmulatorCheck() throws Exception {
        call("showMockFloat");
        // findText returns null when the text is absent, so the hide call must remove the float
        // from the game's window.
        assertNotNull(findText(sGame.getWindow().getDecorView(), "Mock"));
        call("hideMockFloat");
        assertNull(findText(sGame.getWindow().getDecorView(), "Mock"));
        // the checker reads the device set up here, never the host's CPU: a phone, then an x86 emulator
        DeviceCpu.sCpuInfo = "Processor\t: AArch64 Processor rev 13 (aarch64)\nHardware\t: Qualcomm Technologies, Inc SM8350\n";
        // Both shadows below feed this CPU text to the checker, so these two strings alone decide
        // its CPU reading.
        assertFalse(AllinSDK.invokeBool("commonComp", "isEmulator", params()));
        DeviceCpu.sCpuInfo = "vendor_id\t: GenuineIntel\nmodel name\t: Intel(R) Xeon(R) CPU @ 2.20GHz\n";
        // The fingerprint, the qemu property and the x86 ABI are set too, so the checker sees an
        // emulator by every signal set here.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:userdebug/dev-keys");
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        ShadowSystemProperties.override("ro.product.cpu.abi", "x86");
        assertTrue(AllinSDK.invokeBool("commonComp", "isEmulator", params()));
    }

    /** The device's /proc/cpuinfo for the emulator check; the JVM's file would be the host's CPU. */
    @Implements(SimulatorChecker.class)
    public static class DeviceCpu {
        /**
         * Empty until i_ sets it; both shadows read it.
         */
        static String sCpuInfo = "";

        @Implementation
        protected static String readCpuInfo() {
            return sCpuInfo;
        }
    }

    /** FileUtil as it is, but /proc/cpuinfo is the device's ({@link DeviceCpu}). */
    @Implements(FileUtil.class)
    public static class DeviceFiles {
        @Implementation
        protected static String readFile(String path) {
            // Only the exact path /proc/cpuinfo is redirected; every other path goes through the
            // reflector to the real FileUtil.readFile.
            return "/proc/cpuinfo".equals(path) ? DeviceCpu.sCpuInfo : reflector(Direct.class).readFile(path);
        }

        @ForType(FileUtil.class)
        interface Direct {
            @Static
            @org.robolectric.util.reflector.Direct
            String readFile(String path);
        }
    }

    @Test
    public void j_bannerWrapPageAndSlideDirection() throws Exception {
        // The banner opens with default sizing and its first page already reported as shown.
        call("quickJump", "key", "activity_banner");
        ViewPager pager = (ViewPager) view("vp_banner");
        // a drag that settles back on the first page, already reported as shown, reports nothing
        REPORTS.clear();
        // The pager's own page-change listeners are called directly with an idle state, as if a
        // drag had settled on the same page; no transfer or show must be reported.
        List<ViewPager.OnPageChangeListener> listeners = ReflectionHelpers.getField(pager, "mOnPageChangeListeners");
        for (ViewPager.OnPageChangeListener listener : listeners) {
            listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        }
        settle(100);
        assertNull(report("allin_sdk_kwaijump_dialog_transfer"));
        assertNull(report("allin_sdk_kwaijump_dialog_show"));
        // The banner holds three items plus a wrap page at position 3. Three slides from 0 reach
        // 1, 2 and then 3, which snaps back to 0.
        for (int i = 0; i < 3; i++) {
            slide(pager);
        }
        assertEquals("the page after the last snaps back to the first", 0, pager.getCurrentItem());
        REPORTS.clear();
        slide(pager);
        // A slide by the next button is reported with slide_type=1.
        assertTrue(report("allin_sdk_kwaijump_dialog_transfer").contains("slide_type=1"));

        // the wrap page (pager position 3) is the first item: its image and its "not today"
        int checkId = sGame.getResources().getIdentifier("checkable_text_view", "id", sGame.getPackageName());
        int imageId = sGame.getResources().getIdentifier("item_img_content", "id", sGame.getPackageName());
        View wrap = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each page's check box carries its pager position as a tag; the page tagged 3 is the
            // wrap page.
            wrap = Integer.valueOf(3).equals(pager.getChildAt(i).findViewById(checkId).getTag()) ? pager.getChildAt(i) : wrap;
        }
        // Clicking the wrap page's image and check box acts on the first item, hiding it for
        // today.
        wrap.findViewById(imageId).performClick();
        wrap.findViewById(checkId).performClick();
        view("btn_close").performClick();
        call("quickJump", "key", "activity_banner");
        // With one item hidden, two items remain, plus the wrap page, for three pages.
        assertEquals("two items left, and the wrap page", 3, ((ViewPager) view("vp_banner")).getAdapter().getCount());
        view("btn_close").performClick();
    }

    /** Next, the scroll (600 ms at most), then the two frames that settle it (Robolectric draws none). */
    private static void slide(ViewPager pager) throws InterruptedException {
        view("btn_next").performClick();
        // 600 ms covers the longest scroll; the two computeScroll calls then finish it, since
        // Robolectric draws no frames to do so.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void k_startUploadLogTellsItsListener() throws Exception {
        // Slot 0 gets the URL or "error code", slot 1 the uri; the wait below ends once slot 0 is
        // set.
        String[] done = new String[2];
        call("startUploadLog", "uploadListener", new LogReportManager.UploadListener() {
            public void onComplete(String url, String uri) {
                done[0] = url;
                done[1] = uri;
            }

            public void onError(int code, String errorMsg) {
                done[0] = "error " + code;
            }

            public void onResponseProgress(long bytesRead, long contentLength, boolean finished) {
            }
        });
        settleUntil(() -> done[0] != null);
        // The uri is passed as the message so a failure shows what came back; the URL must end
        // with the file path built from it.
        assertTrue(done[1], done[1].startsWith("log/pao_game/"));
        assertTrue(done[0].endsWith("/game/log/file/" + done[1]));
    }

    @Test
    public void l_locationRefusedAnswers20900() throws Exception {
        call("getLocationDetail");
        // The SDK first shows its own dialog explaining the location request, and cancelling it
        // answers 20900.
        View ask = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "为了能启用游戏内功能，需要申请您的定位权限");
        findText(ask.getRootView(), "取消").performClick();
        assertEquals(20900, code("getLocationDetail"));
    }

    @Test
    public void m_aPopUpShowsNoMoreThanItsDailyCount() throws Exception {
        // below level 10 the newbie pop-up comes, once a day
        updateRole(5, 0);
        call("quickJump", "key", "newbie_popup");
        View close = view("iv_close");
        assertTrue(report("allin_sdk_kwaijump_dialog_show").contains("jump_img_name=newbie"));
        close.performClick();
        assertNull(shown("root_layout"));
        call("checkQuickJumpEnable", "key", "newbie_popup");
        // Once shown and closed, the pop-up has used its daily count, so both the check and the
        // jump answer 20103.
        assertEquals("shown once today", 20103, code("checkQuickJumpEnable"));
        call("quickJump", "key", "newbie_popup");
        assertEquals(20103, code("quickJump"));
    }
}
