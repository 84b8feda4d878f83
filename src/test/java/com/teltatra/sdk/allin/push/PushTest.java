/*
 * Drives the push module through AllinSDK.invoke the way the game does, then checks what the calls
 * left behind: backend records, the push content provider row, the alarm and notification shadows,
 * started activities and tracking events. Each call goes through call(), which moves the main
 * looper's clock past the fast-click filter and clears GameActivity.CALLBACKS, so answer() only
 * sees the callback from that call. Robolectric gives each method a fresh Application, so the
 * helpers read services and activity starts from the Application the SDK kept. The tests depend on
 * their order: b_'s login supplies the user that c_ and i_ rely on, and a_'s sGame is reused by
 * f_.
 */
package com.teltatra.sdk.allin.push;

import static com.teltatra.sdk.allin.core.AllinSDKTest.settle;
import static com.teltatra.sdk.allin.core.AllinSDKTest.settleUntil;
import static com.teltatra.sdk.allin.core.AllinSDKTest.waitForText;
import static com.teltatra.sdk.allin.core.AllinSDKTest.startGame;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.kwai.android.common.bean.Channel;
import com.kwai.android.dispatcher.KwaiPush;
import com.kwai.android.register.Processor;
import com.kwai.android.register.TokenManager;
import com.kwai.chat.kwailink.base.KwaiLinkGlobal;
import com.kwai.chat.kwailink.client.KwaiLinkClient;
import com.kwai.lib.interfacies.IPushApiBuilder;
import com.ralsatra.pao.game.GameActivity;
import com.ralsatra.pao.server.BackendPush;
import com.ralsatra.pao.server.BackendServer;
import com.teltatra.sdk.allin.core.AllinSDK;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.track.TrackingTest;
import com.teltatra.sdk.allin.internaltools.ToolsTest;
import com.teltatra.sdk.allin.push.kwai.activity.NotificationTransitActivity;
import com.velbeno.gifshow.push.xiaomi.XiaoMiPushActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import okhttp3.Request;

/**
 * The push module as the game drives it: push start after consent, push login and role binding
 * against the stand-in backend, local notifications, the notification permission and the click
 * path. The methods run in name order: the signed-in user carries from one to the next.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest {

    private static final String SCHEDULE = "scheduleLocalNotification";
    private static Activity sGame;

    @Before
    public void startBackend() {
        // c_ reads the passport recorded during b_ without logging in again, so the passport and
        // binding lists outlive this per-method start.
        BackendServer.start();
    }

    /** Calls as the game does, past the SDK's 1 s fast-click filter. */
    private static void call(String module, String func, Object... keyValues) throws Exception {
        // Without the 1.1 s advance, the SDK's 1 s filter could treat this call as a repeat of the
        // previous one and drop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Clearing first means a later answer() can only match a callback that this call produced.
        GameActivity.CALLBACKS.clear();
        AllinSDK.invoke(module, func, params(keyValues));
        settle(100);
    }

    /** The callback "{module} {func}", waiting for it, as {"code","msg","data"}. */
    private static JSONObject answer(String module, String func) throws Exception {
        return ToolsTest.answer(module + " " + func, "");
    }

    private static int code(String func, Object... keyValues) throws Exception {
        call("push", func, keyValues);
        // In this module 1 is success; the 208xx values are the refusal codes checked in e_.
        return answer("push", func).getInt("code");
    }

    private static boolean enabled(String func) throws Exception {
        // Makes no call of its own: it reads data.enabled from the callback that an earlier call()
        // or permission result already produced.
        return answer("push", func).getJSONObject("data").getBoolean("enabled");
    }

    /**
     * Arguments alternate key and value, so params("hour", 8) gives {hour=8}. With an odd count
     * the last key reads past the end and throws; a key that is not a String throws
     * ClassCastException; a repeated key keeps its later value.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The SDK keeps the first method's Application; Robolectric makes a new one per method. */
    private static Application app() {
        // The cast holds only while the SDK's stored context is that Application.
        return (Application) AllinBaseManager.getInstance().getContext();
    }

    /** The next activity the SDK's Application started (recorded by that Application's Instrumentation). */
    private static Intent startedBySdk() {
        // Reads the base context's mMainThread by reflection and takes its Instrumentation; that
        // Instrumentation's shadow records the starts made through the kept Application. The
        // Application of the current method never sees those starts.
        Object thread = ReflectionHelpers.getField(app().getBaseContext(), "mMainThread");
        Instrumentation instrumentation = ReflectionHelpers.callInstanceMethod(thread, "getInstrumentation");
        return ReflectionHelpers.callInstanceMethod(shadowOf(instrumentation), "getNextStartedActivity");
    }

    /** The push data row shared through the module's content provider, or null. */
    private static String pushData() {
        Uri uri = Uri.parse("content://com.ralsatra.pao.allin.push/data");
        try (Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
            // Gives null both when no cursor comes back and when it has no rows; otherwise it
            // returns the data column of the first row only.
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndex("data")) : null;
        }
    }

    /** The SDK keeps the backend's latest push passport: the long link signed in with it. */
    private static boolean passportKept() {
        List<BackendPush.Passport> passports = BackendPush.passports();
        String data = pushData();
        // Only the newest passport counts, and the check is a substring test, so the stored row
        // just has to contain that serviceToken somewhere. With no passport issued yet it is
        // false, which lets settleUntil keep polling.
        return !passports.isEmpty() && data != null && data.contains(passports.get(passports.size() - 1).serviceToken);
    }

    private static ShadowNotificationManager notifications() {
        // The shadow must belong to the kept Application, because the SDK posts its notifications
        // through that one.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void a_pushStartsOnceThePlayerAgrees() throws Exception {
        sGame = startGame();
        // Waits for the consent dialog by its button text; the SDK is expected to be idle until
        // that button is clicked.
        View agree = waitForText(sGame, "同意");
        assertFalse("no push before consent", KwaiPush.isInitialized() || KwaiLinkGlobal.isInitialized());
        agree.performClick();
        // Both the push SDK and the long link must initialize after the click; settleUntil polls
        // until they do.
        assertTrue(settleUntil(() -> KwaiPush.isInitialized() && KwaiLinkGlobal.isInitialized()));
        // Nobody has logged in yet, so the provider has no data row.
        assertNull(pushData());
    }

    @Test
    public void b_loginGetsThePushPassportRetryingFailures() throws Exception {
        AllinDataManager.getInstance().setUpgradeCompletedStatus(true);
        // The backend fails the next two passport requests. Exactly one passport is recorded
        // afterwards, so the SDK retried until the third request succeeded, and the failed
        // requests left no record.
        BackendServer.failNext("/game/push/passport", 2);
        call("platform", "login");
        assertEquals(1, answer("platform", "login").getInt("code"));
        assertTrue(settleUntil(PushTest::passportKept));
        assertEquals(1, BackendPush.passports().size());
        // The passport's uid must appear in three places: the provider row, the long link client
        // and the SDK's user data.
        String uid = String.valueOf(BackendPush.passports().get(0).uid);
        assertEquals(uid, new JSONObject(pushData()).getString("uid"));
        assertEquals(uid, KwaiLinkClient.getInstance().getUid());
        assertEquals(uid, AllinDataManager.getInstance().getUserData().getUid());
        // the push API's token registration carries the device id, channel and app version (Azeroth)
        String[] found = {null};
        settleUntil(() -> (found[0] = BackendServer.requests().stream()
                .filter(r -> r.contains("/push/api/token")).findFirst().orElse(null)) != null);
        String upload = found[0];
        assertNotNull(upload);
        // The query must carry the device id, the channel c=xiaomi and appver=1.0; the message
        // shows the whole request when it fails.
        assertTrue(upload, upload.contains("did=" + AllinSystemUtils.getDeviceID()) && upload.contains("c=xiaomi")
                && upload.contains("appver=1.0"));
    }

    @Test
    public void c_roleUpdateBindsOnlyAtUpdateTimingZero() throws Exception {
        // update_timing 0 as an int and "0" as a string both bind a role, while 1 does not, so
        // exactly two bindings are expected.
        call("platform", "updateRoleData", "roleId", "role-7", "serverId", "s1", "update_timing", 0);
        call("platform", "updateRoleData", "roleId", "role-8", "serverId", "s1", "update_timing", "0");
        call("platform", "updateRoleData", "roleId", "role-9", "serverId", "s1", "update_timing", 1);
        settleUntil(() -> BackendPush.bindings().size() >= 2);
        // The wait stops at two bindings; asserting exactly two then shows that role-9's call
        // never sent one.
        assertEquals(2, BackendPush.bindings().size());
        // the two requests race to the backend
        assertTrue(BackendPush.bindings().stream().anyMatch(binding -> "role-8".equals(binding.roleId)));
        // The binding carries the uid from the passport that b_'s login produced.
        assertEquals(BackendPush.passports().get(0).uid, BackendPush.bindings().get(0).uid);
    }

    @Test
    public void d_localNotificationFiresAndItsClickOpensTheGame() throws Exception {
        // Notification id 7 with a 60 s delay; the answer echoes only the id.
        call("push", SCHEDULE, "id", 7, "title", "T", "body", "B", "payload", "{\"k\":1}", "delayInSeconds", 60);
        assertEquals("{\"id\":7}", answer("push", SCHEDULE).getJSONObject("data").toString());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm must be set for 60 s from now, give or take 5 s for the time the call took.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 60_000) < 5_000);

        // Sending the alarm's PendingIntent runs what the alarm would run when it fires, and that
        // posts the notification.
        alarm.operation.send();
        settle(100);
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("T", shown.extras.getString(Notification.EXTRA_TITLE));
        // the app's icon, which the manifest's application names
        assertEquals(app().getResources().getIdentifier("allin_teltatra_tools_app_icon_default", "drawable",
                app().getPackageName()), shown.getSmallIcon().getResId());
        // An arrival tracking event tagged with task id 7 must be recorded.
        assertNotNull(TrackingTest.hive("allin_sdk_local_push_arrive", "push_task_id", 7));
        // Clicking starts the transit activity. Once set up it finishes at once, after starting
        // the game's launch activity.
        shown.contentIntent.send();
        settle(100);
        Intent transit = shadowOf(app()).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(NotificationTransitActivity.class, transit).setup().get().isFinishing());
        // the game's launch activity, which hands the extras on to the game
        Intent game = shadowOf(app()).getNextStartedActivity();
        assertEquals(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()).getComponent(),
                game.getComponent());
        // The channel is LOCAL, and originContent is the payload string passed through unchanged.
        assertEquals("LOCAL", game.getStringExtra("channel"));
        assertEquals("{\"k\":1}", game.getStringExtra("originContent"));
        assertNotNull(TrackingTest.hive("allin_sdk_local_push_click", "push_task_id", 7));

        // a daily one at 08:00, then both cancelled: alarms and the shown notification go
        assertEquals(1, code(SCHEDULE, "id", 8, "title", "T", "body", "B", "pushMode", 1, "isRepeat", true,
                "dateComponents", params("hour", 8)));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(8 * 60, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // it fires on the eve of the clocks going forward, and the next showing is at 08:00 too
        TimeZone zone = TimeZone.getDefault();
        ShadowAlarmManager.ScheduledAlarm daily = alarms().peekNextScheduledAlarm();
        at.setTimeInMillis(daily.triggerAtTime + 24 * 3600_000L);
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(daily.triggerAtTime), "DST", at.get(Calendar.MONTH),
                at.get(Calendar.DAY_OF_MONTH), 0, 2 * 3600_000, (at.get(Calendar.MONTH) + 6) % 12, 1, 0, 2 * 3600_000));
        try {
            daily.operation.send();
            settle(100);
            at = Calendar.getInstance();
            at.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
            assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        } finally {
            // Restores the default zone even if the assertion fails, so later methods run in the
            // usual zone.
            TimeZone.setDefault(zone);
        }
        // Cancelling ids 7 and 8 together removes every alarm and also the notification that id 7
        // already showed.
        assertEquals(1, code("cancelLocalNotification", "ids", Arrays.asList(7, 8)));
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, notifications().getAllNotifications().size());
    }

    @Test
    public void e_badLocalNotificationsAreRefusedWithTheirCodes() throws Exception {
        // An empty call gives 20809. Each later line changes one field of an otherwise valid
        // request: an id given as a string gives 20801, an empty title 20802, a missing body
        // 20803, a payload that is not a JSON object 20808, pushMode 2 gives 20807, a negative
        // delay 20804, a repeating notice with a 59 s delay 20805, and dateComponents holding only
        // a month 20806.
        assertEquals(20809, code(SCHEDULE));
        assertEquals(20801, code(SCHEDULE, "id", "7", "title", "T", "body", "B", "delayInSeconds", 1));
        assertEquals(20802, code(SCHEDULE, "id", 7, "title", "", "body", "B", "delayInSeconds", 1));
        assertEquals(20803, code(SCHEDULE, "id", 7, "title", "T", "delayInSeconds", 1));
        assertEquals(20808, code(SCHEDULE, "id", 7, "title", "T", "body", "B", "payload", "[1]", "delayInSeconds", 1));
        assertEquals(20807, code(SCHEDULE, "id", 7, "title", "T", "body", "B", "pushMode", 2));
        assertEquals(20804, code(SCHEDULE, "id", 7, "title", "T", "body", "B", "delayInSeconds", -1));
        assertEquals(20805, code(SCHEDULE, "id", 7, "title", "T", "body", "B", "isRepeat", true, "delayInSeconds", 59));
        assertEquals(20806, code(SCHEDULE, "id", 7, "title", "T", "body", "B", "pushMode", 1,
                "dateComponents", params("month", 3)));
        assertEquals(20810, code("cancelLocalNotification"));
        // With notifications turned off, an otherwise valid request is refused with 20800.
        notifications().setNotificationsEnabled(false);
        assertEquals(20800, code(SCHEDULE, "id", 7, "title", "T", "body", "B", "delayInSeconds", 1));
        call("push", "areNotificationsEnabled");
        assertFalse(enabled("areNotificationsEnabled"));
        // Turned back on so the later methods can post notifications.
        notifications().setNotificationsEnabled(true);
        call("push", "areNotificationsEnabled");
        assertTrue(enabled("areNotificationsEnabled"));
        assertEquals("nothing refused is scheduled", 0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void f_notificationPermissionIsAskedFromTheGame() throws Exception {
        call("push", "requestNotificationPermission");
        // Nothing is answered yet, because the callback waits for the permission result.
        assertFalse(GameActivity.CALLBACKS.toString().contains("requestNotificationPermission"));
        String[] asked = shadowOf(sGame).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        // -1 is PackageManager.PERMISSION_DENIED; sending the result through AllinSDK produces the
        // delayed callback with enabled false.
        AllinSDK.onRequestPermissionsResult(sGame, shadowOf(sGame).getLastRequestedPermission().requestCode,
                asked, new int[]{-1});
        assertFalse(enabled("requestNotificationPermission"));

        // granted already: answered at once
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("push", "requestNotificationPermission");
        assertTrue(enabled("requestNotificationPermission"));
    }

    @Test
    public void g_pushClickGoesThroughTheClickInterceptor() throws Exception {
        // what the push SDK does when a notification of a vendor channel is clicked
        Processor.clickNotification("{\"body\":\"hello\"}", Channel.XIAOMI);
        // The SDK starts the transit activity through its kept Application, so the intent is read
        // from that Application's Instrumentation. Building the activity from it then starts the
        // game with the channel name and the body as originContent.
        Robolectric.buildActivity(NotificationTransitActivity.class, startedBySdk()).setup();
        Intent game = shadowOf(app()).getNextStartedActivity();
        assertEquals("XIAOMI", game.getStringExtra("channel"));
        assertEquals("hello", game.getStringExtra("originContent"));
    }

    @Test
    public void h_xiaomiChannelRegistersAndHandlesItsClick() throws Exception {
        Class<? extends Activity> activity = XiaoMiPushActivity.class;
        // A non-null reg id shows that registration ran at startup, and the token manager must
        // hold the same value for the channel.
        String regId = MiPushClient.getRegId(app());
        assertNotNull("registered with the app id/key meta-data", regId);
        assertEquals(regId, TokenManager.getToken(Channel.XIAOMI));

        Intent click = new Intent(app(), activity).putExtra("push_content", "{\"body\":\"hi\"}");
        // The click activity finishes after it hands the content's body on as originContent.
        assertTrue(Robolectric.buildActivity(activity, click).setup().get().isFinishing());
        assertEquals("hi", startedBySdk().getStringExtra("originContent"));
        Intent bad = new Intent(app(), activity).putExtra("push_content", "nope");
        // Content that is not JSON still ends with the activity finishing.
        assertTrue(Robolectric.buildActivity(activity, bad).setup().get().isFinishing());
    }

    @Test
    public void i_logoutLogsTheLongLinkOff() throws Exception {
        // Relies on the login from b_ still being in effect.
        assertTrue(KwaiLinkClient.getInstance().isLogin());
        call("platform", "logout");
        assertEquals(1, answer("platform", "logout").getInt("code"));
        assertFalse(KwaiLinkClient.getInstance().isLogin());
    }

    @Test
    public void j_pushApiRequestsCarryThePassport() throws Exception {
        // Robolectric set its clock back: past the fast-click filter's time of the logout (i_)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        call("platform", "login");
        assertEquals(1, answer("platform", "login").getInt("code"));
        assertTrue(settleUntil(PushTest::passportKept));
        // The newest passport, since this login may have issued a second one.
        BackendPush.Passport passport = BackendPush.passports().get(BackendPush.passports().size() - 1);
        // a request of the push SDK through the client the SDK hands it
        IPushApiBuilder api = KwaiPush.getConfig().getApiBuilder();
        // The request goes out through the OkHttp client that the SDK hands the push SDK;
        // execute().close() releases the response.
        api.getApiOkhttpClient().newCall(new Request.Builder().url(api.getApiHost() + "/rest/infra/push/token").build())
                .execute().close();
        // the last such request: the SDK's own token registration may come in between
        String sent = BackendServer.requests().stream()
                .filter(r -> r.startsWith("GET push.gifshow.com/rest/infra/push/token?")).reduce((a, b) -> b).orElse("none");
        // The client must add the service token and the user id of the newest passport to the
        // query.
        assertTrue(sent, sent.contains("gamecloud.account.passport_st=" + passport.serviceToken));
        assertTrue(sent, sent.contains("userId=" + passport.uid));
    }
}
