/*
 * Checks the SDK's exchanges with BackendServer over one app run: the options fetched at start and
 * the log upload they order, a retry after a failed options request, default request headers and
 * the env-selected host table, heartbeat statuses shown as a dialog or a toast, uploadLog's error
 * codes, and a new options fetch when connectivity returns. Each method records bus event tags in
 * mEvents from its own registration. The server's request log, whose lines read like "POST
 * host/path", is counted by substring to see how many calls went out. Methods share SDK singletons
 * and run in name order, pumping the main looper with the AllinSDKTest helpers.
 */
package com.teltatra.sdk.allin.core.allin;

import static com.teltatra.sdk.allin.core.AllinSDKTest.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.ralsatra.pao.game.GameActivity;
import com.ralsatra.pao.server.BackendServer;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.NetworkState.NetworkStateManager;
import com.teltatra.sdk.allin.core.AllinSDK;
import com.teltatra.sdk.allin.core.AllinSDKTest;
import com.teltatra.sdk.allin.core.allin.log.AllinLogManager;
import com.teltatra.sdk.allin.core.allin.log.LogReportManager;
import com.teltatra.sdk.allin.core.allin.option.ConfigTask;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.privacy.cn.PrivacyTimeoutInterceptor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's talk with its backend: options, request identity, hosts, ordered log upload and the
 * heartbeat, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackendTest {

    /** The SDK's events since this app start, the answer to its options among them. */
    private final List<String> mEvents = new ArrayList<>();

    /**
     * Runs before each method. JUnit makes a fresh instance, and so a fresh mEvents, for each
     * method, so a method's list starts empty.
     */
    @Before
    public void startBackend() {
        BackendServer.start();
        // the main thread, to which the options' answer is posted, has not run yet
        KwaiEventBus.register(event -> mEvents.add(event.tag()));
        // as in a new process: no log upload under way (the end of one posted as an earlier method
        // ended is dropped with its main thread)
        ReflectionHelpers.setStaticField(LogReportManager.class, "sIsUploading", false);
    }

    /**
     * Substring match, so "/game/options" counts every options call whatever the host or query.
     */
    private static long count(String request) {
        return BackendServer.requests().stream().filter(line -> line.contains(request)).count();
    }

    /**
     * The backend holds a log from this device: the options ask for none any more, and the upload
     * they asked for has ended.
     */
    private static boolean logFromThisDevice() {
        // Compares each stored upload's deviceId with this device's current ID.
        return BackendServer.logUploads().stream().anyMatch(upload -> AllinSystemUtils.getDeviceID().equals(upload.deviceId));
    }

    @Test
    public void a_optionsAreFetchedAtStartAndOrderALogUpload() throws Exception {
        // the options of the app start ask this device for its log
        assertTrue(settleUntil(BackendTest::logFromThisDevice));
        assertTrue(count("api.online.example/game/options?app_id=pao_game") >= 1);
        JSONObject options = new JSONObject(ConfigTask.getGlobalOptions());
        // The stored options parse as JSON with result 1, and the data manager holds the same
        // string as ConfigTask.
        assertEquals(1, options.getInt("result"));
        assertEquals(ConfigTask.getGlobalOptions(), AllinDataManager.getInstance().getAllinOptionJSON());
        // a key the options lack gives the caller's default
        assertEquals("fallback", ConfigTask.getCommonStr("no_such_option", "fallback"));
        assertTrue(ConfigTask.getCommonSwitch("no_such_option", true));
        // The backend's first recorded upload is this device's.
        assertEquals(AllinSystemUtils.getDeviceID(), BackendServer.logUploads().get(0).deviceId);
    }

    @Test
    public void b_optionsAreRetriedAfterAFailure() throws Exception {
        // Waits for the start's own options first, so any later event belongs to the request made
        // below.
        assertTrue(settleUntil(() -> mEvents.contains("global_options_received")));
        List<String> events = new ArrayList<>();
        // A second listener, registered only now, sees only the events that follow the request
        // below.
        KwaiEventBus.register(event -> events.add(event.tag()));
        // The next options request, and only that one, fails.
        BackendServer.failNext("/game/options", 1);
        long before = count("/game/options");
        ConfigTask.requestGlobalOptions();
        // After the one failed request, no received event may have been posted yet.
        settleUntil(() -> count("/game/options") == before + 1);
        assertFalse(events.contains("global_options_received"));
        // Moving the looper clock 3 s lets the posted retry fire without waiting real seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settleUntil(() -> events.contains("global_options_received"));
        // Exactly two more requests, the failed one and the retry: for example, with before at 1,
        // the count becomes 3.
        assertEquals(before + 2, count("/game/options"));
    }

    @Test
    public void c_requestsCarryTheSdkIdentityAndHostsFollowTheEnv() {
        // the interceptor the privacy module hands in reaches the client
        assertTrue(KwaiHttp.ins().getKwaiHttpConfig().getAppInterceptors().stream()
                .anyMatch(interceptor -> interceptor instanceof PrivacyTimeoutInterceptor));
        // Before the privacy flag is saved, device-model is empty and no trace-context header is
        // sent.
        Map<String, String> headers = AllinBaseManager.getDefaultHeaders();
        assertEquals("pao_game", headers.get("app-id"));
        assertEquals(AllinSystemUtils.getDeviceID(), headers.get("device-id"));
        assertEquals("", headers.get("device-model"));
        assertFalse(headers.containsKey("trace-context"));

        // With the privacy agreement and a lane ID saved in these MMKV stores, the next headers
        // fill in device-model and carry the lane as JSON in trace-context.
        MMKVUtils.saveString("all_config_channel", "all_in_privacy_agree", "true");
        MMKVUtils.saveString("allin_sdk_game_config", "allin_sdk_lane_id", "lane-a");
        AllinHostConstant.getINS().setCurrentEnv("staging");
        headers = AllinBaseManager.getDefaultHeaders();
        assertFalse(headers.get("device-model").isEmpty());
        assertEquals("{\"laneId\":\"lane-a\"}", headers.get("trace-context"));

        // the stored env picks the host table
        AllinHostConstant.getINS().parseAllHost(null);
        assertEquals("https://api.staging.example/game", AllinHostConstant.getINS().getHostGame());
        // Switched back to online, so later requests and methods use the online hosts.
        AllinHostConstant.getINS().setCurrentEnv("online");
        AllinHostConstant.getINS().parseAllHost(null);
        assertEquals("https://api.online.example/game", AllinHostConstant.getINS().getHostGame());
        assertEquals("https://hive.online.example", AllinHostConstant.getINS().getHostHive());
    }

    @Test
    public void d_heartbeatKickOutShowsTheStatusDialog() throws Exception {
        // Set before the game starts, so this device's first heartbeat answer carries the status.
        BackendServer.setUserStatus(AllinSystemUtils.getDeviceID(), "kicked out", true, 1);
        // The privacy agreement is stored as before, ahead of this second game start in the same
        // run.
        MMKVUtils.saveString("all_config_channel", "all_in_privacy_agree", "true");
        // A second GameActivity in the same run; its heartbeat brings the status.
        Activity game = AllinSDKTest.startGame();
        View[] message = {null};
        // Searches the latest showing dialog, or else the game window.
        settleUntil(() -> (message[0] = AllinSDKTest.findText(lastDialogOrGame(game), "kicked out")) != null);
        assertNotNull(message[0]);

        // a toast status on the next beat, over the dialog
        BackendServer.setUserStatus(AllinSystemUtils.getDeviceID(), "server maintenance", false, 2);
        nextBeat();
        settleUntil(() -> toastShows(game, "server maintenance"));
        assertTrue(toastShows(game, "server maintenance"));
        // confirmed, the dialog makes way: a login token the backend calls expired gets its dialog
        AllinSDKTest.findText(lastDialogOrGame(game), "确认").performClick();
        signIn();
        // The token stored at sign-in is expired on the server, so the next heartbeat answer
        // reports it.
        BackendServer.expireToken(AllinDataManager.getInstance().getUserData().getSdkToken());
        nextBeat();
        settleUntil(() -> AllinSDKTest.findText(lastDialogOrGame(game), "账号信息过期，请重新登录") != null);
        assertNotNull(AllinSDKTest.findText(lastDialogOrGame(game), "账号信息过期，请重新登录"));
    }

    /**
     * Notes the heartbeat count, moves the looper 60 s so a heartbeat falls due, then waits until
     * the server has seen a new one.
     */
    private static void nextBeat() throws InterruptedException {
        long beats = count("/game/heartbeat");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settleUntil(() -> count("/game/heartbeat") > beats);
    }

    /**
     * Looks through every view that this activity's window manager holds, where toasts are added
     * as views of their own, outside the decor view.
     */
    private static boolean toastShows(Activity game, String text) {
        return ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews().stream()
                .anyMatch(view -> AllinSDKTest.findText(view, text) != null);
    }

    /**
     * Marks the upgrade completed and moves the looper 1.1 s, then logs in through invoke and
     * waits until the data manager reports success.
     */
    private static void signIn() throws InterruptedException {
        AllinDataManager.getInstance().setUpgradeCompletedStatus(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AllinSDK.invoke("platform", "login", new HashMap<>());
        settleUntil(() -> AllinDataManager.getInstance().isLoginSuccess());
    }

    /** commonComp uploadLog as the game calls it: the code of its answer. */
    private static int uploadLog() throws Exception {
        // Moves the looper 1.1 s before the call, as signIn does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Cleared so that only this call's answer can match.
        GameActivity.CALLBACKS.clear();
        AllinSDK.invoke("commonComp", "uploadLog", new HashMap<>());
        String[] answer = {null};
        // Takes the first callback line that begins "commonComp uploadLog "; its JSON starts at
        // the first '{'.
        settleUntil(() -> (answer[0] = GameActivity.CALLBACKS.stream()
                .filter(line -> line.startsWith("commonComp uploadLog ")).findFirst().orElse(null)) != null);
        // For example, "commonComp uploadLog {"code":9003}" gives 9003.
        return new JSONObject(answer[0].substring(answer[0].indexOf('{'))).getInt("code");
    }

    @Test
    public void e_logUploadAnswersItsErrors() throws Exception {
        // the only upload in flight is to be the game's own
        assertTrue(settleUntil(BackendTest::logFromThisDevice));
        // The next log file upload fails once, which gives 9003.
        BackendServer.failNext("/game/log/file", 1);
        assertEquals(9003, uploadLog());
        // the store refuses a caller whose login token the backend calls expired
        signIn();
        BackendServer.expireToken(AllinDataManager.getInstance().getUserData().getSdkToken());
        // With the expired token, the answer is 9002.
        assertEquals(9002, uploadLog());
        // Empties and then removes the log root. File.delete removes only empty directories, hence
        // the files first.
        File logs = new File(AllinLogManager.getInstance().getLogRootPath());
        for (File file : logs.listFiles()) {
            file.delete();
        }
        logs.delete();
        // With no log directory, the answer is 9001.
        assertEquals(9001, uploadLog());
        // Recreated, so later code finds the log root again.
        logs.mkdirs();
    }

    @Test
    public void f_optionsAreFetchedAgainWhenTheNetworkComesBack() throws Exception {
        // The context NetworkStateManager holds; it is cast to Application below to reach its base
        // context.
        Context app = NetworkStateManager.getInstance().getContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        assertTrue(settleUntil(() -> mEvents.contains("global_options_received")));
        // With no active network, requestGlobalOptions sends nothing: the count is still at before
        // after 500 ms.
        shadowOf(cm).setActiveNetworkInfo(null);
        long before = count("/game/options");
        ConfigTask.requestGlobalOptions();
        AllinSDKTest.settle(500);
        assertEquals(before, count("/game/options"));
        // Restoring the network sends no notice by itself; the broadcast below does.
        shadowOf(cm).setActiveNetworkInfo(network);
        // to the receiver the SDK registered with the first method's Application
        Object thread = ReflectionHelpers.getField(((Application) app).getBaseContext(), "mMainThread");
        // Sent through the shadow instrumentation, so receivers registered on that Application get
        // CONNECTIVITY_ACTION.
        Instrumentation instrumentation = ReflectionHelpers.callInstanceMethod(thread, "getInstrumentation");
        ReflectionHelpers.callInstanceMethod(shadowOf(instrumentation), "sendBroadcast",
                ClassParameter.from(Intent.class, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)),
                ClassParameter.from(Context.class, app));
        settleUntil(() -> count("/game/options") > before);
        // Exactly one new options request follows the broadcast.
        assertEquals(before + 1, count("/game/options"));
    }

    /**
     * Uses the latest dialog only while it shows; a dismissed one falls back to the activity's
     * decor view.
     */
    private static View lastDialogOrGame(Activity game) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : game.getWindow().getDecorView();
    }
}
