package com.ralsatra.pao.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsatra.pao.server.BackendServer;
import com.teltatra.sdk.allin.core.AllinSDK;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.base.ActivityStackManager;
import com.teltatra.sdk.allin.push.kwai.activity.NotificationTransitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command (start.sh runs it with JUnitCore; it is not one of the tests): the stand-in
 * backend is up first (BackendFirst), Robolectric creates the Application from the manifest, the
 * launcher activity starts with the config file as Android's launcher would and starts the game
 * activity, which inits the SDK; then each call `module func json` of the calls file goes to
 * AllinSDK.invoke. After each step it prints the callbacks, the activity on top and the text of any
 * dialog, toast or notification. An intent no activity here answers is the system's part (its
 * permission dialog, its photo picker): it stays open until the player's pseudo-call answers it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.OpenCamera.class)
public class GameStart {

    private Dialog mLastDialog;
    private CharSequence mLastToast;
    private String mLastScreen;
    private Map<String, StatusBarNotification> mNotifications = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    /** The system's open request and the activity that asked it. */
    private Intent mRequest;
    private Activity mAsker;

    @Test
    public void start() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("start.config"))), StandardCharsets.UTF_8);
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("start.calls")), StandardCharsets.UTF_8);
        long waitMillis = Long.getLong("start.wait", 2000L);

        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Device.setUp();
        // Android's launcher starts the app through its launcher entry (the DefaultIcon alias)
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, "com.ralsatra.pao.icon.DefaultIcon"))
                .putExtra(GameActivity.EXTRA_CONFIG, config);
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        startActivities();
        settle(waitMillis);
        show();

        for (int i = 0; i + 1 < lines.size(); i += 3) {
            String module = lines.get(i);
            String func = lines.get(i + 1);
            String json = i + 2 < lines.size() ? lines.get(i + 2) : "{}";
            System.out.println("> " + module + " " + func + " " + json);
            if ("ui".equals(module)) {
                ui(func, GameActivity.toMap(json));
            } else if ("server".equals(module) && "userStatus".equals(func)) {
                // what the backend's next heartbeat tells this device (a dialog or toast, a kick-out)
                java.util.Map<String, Object> status = GameActivity.toMap(json);
                BackendServer.setUserStatus(AllinSystemUtils.getDeviceID(),
                        String.valueOf(status.get("message")), Boolean.TRUE.equals(status.get("is_logout")),
                        ((Number) status.get("remind_type")).intValue());
            } else {
                Object result = AllinSDK.invoke(module, func, GameActivity.toMap(json));
                System.out.println("returned: " + result);
            }
            settle(waitMillis);
            show();
        }
        // the tracking records go up in batches every 3 s: the last step's reach the backend too
        settle(3500);
    }

    /**
     * Lets the SDK's background work and its posts to the main thread run.
     */
    private static void settle(long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        do {
            // the SDK's delayed posts run as time goes by
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the activities asked for, then prints what is on screen.
     */
    private void show() throws InterruptedException {
        startActivities();
        Activity top = ActivityStackManager.getInstance().getTopActivity();
        System.out.println("on top: " + (top == null ? "none" : top.getClass().getName()));
        String screen = top == null ? "" : String.valueOf(texts(top.getWindow().getDecorView()));
        if (!screen.equals(mLastScreen)) {
            mLastScreen = screen;
            System.out.println("screen: " + screen);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != mLastDialog && dialog.isShowing()) {
            mLastDialog = dialog;
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(mLastToast)) {
            mLastToast = toast;
            System.out.println("toast: " + toast);
        }
        showNotifications();
    }

    /**
     * Prints each notification posted since the last look (a repeating one each time it is posted
     * again) and each one cancelled.
     */
    private void showNotifications() {
        Map<String, StatusBarNotification> now = new LinkedHashMap<>();
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            String key = posted.getTag() + "/" + posted.getId();
            now.put(key, posted);
            StatusBarNotification last = mNotifications.get(key);
            if (last == null || last.getNotification() != posted.getNotification()) {
                System.out.println("notification: " + posted.getId() + " " + text(posted, Notification.EXTRA_TITLE)
                        + " " + text(posted, Notification.EXTRA_TEXT));
            }
        }
        for (Map.Entry<String, StatusBarNotification> last : mNotifications.entrySet()) {
            if (!now.containsKey(last.getKey())) {
                System.out.println("notification cancelled: " + last.getValue().getId() + " "
                        + text(last.getValue(), Notification.EXTRA_TITLE));
            }
        }
        mNotifications = now;
    }

    private static String text(StatusBarNotification posted, String extra) {
        return String.valueOf(posted.getNotification().extras.getCharSequence(extra));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(notificationManager());
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Starts the activities asked for (an activity-alias or an implicit intent finds its activity)
     * and destroys those that finished, as Android does.
     */
    private void startActivities() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // no activity here answers it: the system's part, open until the player answers it
            if (next.getComponent() == null && app.getPackageManager().resolveActivity(next, 0) == null) {
                mRequest = next;
                mAsker = mActivities.get(mActivities.size() - 1).get();
                System.out.println("system asked: " + next);
                continue;
            }
            try {
                // an implicit intent (the launcher's game.action.allinLauncher) goes to the activity that answers it
                ComponentName component = next.getComponent() != null ? next.getComponent()
                        : new ComponentName(app, app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
                // an activity-alias (the launcher icons) names its target activity
                String target = app.getPackageManager().getActivityInfo(component, 0).targetActivity;
                String name = target != null ? target : component.getClassName();
                Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
                mActivities.add(controller);
                Device.createSurfaces(controller.get());
                String config = next.getStringExtra(GameActivity.EXTRA_CONFIG);
                // a notification's click: where it came from and its content
                String channel = next.getStringExtra(NotificationTransitActivity.EXTRA_CHANNEL);
                System.out.println("started activity: " + cls.getName()
                        + (config == null ? "" : " config " + config.trim().replaceAll("\\s*\n\\s*", " "))
                        + (channel == null ? "" : " channel " + channel + " originContent "
                        + next.getStringExtra(NotificationTransitActivity.EXTRA_ORIGIN_CONTENT)));
            } catch (Exception | LinkageError e) {
                System.out.println("could not start " + next + ": " + e);
            }
            settle(200);
        }
        destroyFinished();
    }

    private void destroyFinished() throws InterruptedException {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(mActivities)) {
            if (controller.get().isFinishing()) {
                mActivities.remove(controller);
                controller.close();
                System.out.println("destroyed activity: " + controller.get().getClass().getName());
                settle(200);
            }
        }
    }

    /**
     * `ui click {"text":…}` clicks the view on top showing that text; `ui back {}` presses back;
     * `ui bridge {"url":"jsbridge://…"}` hands that URL to the top web view's client, as its page would;
     * `ui wait {"seconds":n}` lets n seconds of the app's time pass (the heartbeat beats every 60 s) and
     * fires the alarms set for that time; `ui notification {"title":…}` taps the notification with that title;
     * `ui permission {"grant":true}` answers the system's open permission dialog (false refuses);
     * `ui camera {"image":path}` holds that picture before the open camera for one preview frame;
     * `ui location {"latitude":…,"longitude":…}` is the GPS receiver's fix;
     * `ui pick {"images":[path…]}` answers the system's open photo picker with those files ({} backs out).
     */
    private void ui(String action, java.util.Map<String, Object> params) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if ("permission".equals(action)) {
            String[] names = mRequest == null ? null : mRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (names == null) {
                System.out.println("no permission dialog open");
                return;
            }
            boolean grant = Boolean.TRUE.equals(params.get("grant"));
            for (String name : names) {
                if (grant) {
                    shadowOf(app).grantPermissions(name);
                } else {
                    // refused once, the system offers a rationale next time; refused again, it stops asking
                    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name,
                            !mAsker.shouldShowRequestPermissionRationale(name));
                }
            }
            int[] results = new int[names.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            answer(Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            return;
        }
        if ("pick".equals(action)) {
            if (mRequest == null) {
                System.out.println("no picker open");
                return;
            }
            Intent picked = new Intent();
            for (Object image : params.containsKey("images") ? (List<?>) params.get("images") : Collections.emptyList()) {
                Uri uri = Uri.fromFile(file(image));
                if (picked.getClipData() == null) {
                    picked.setData(uri).setClipData(ClipData.newRawUri(null, uri));
                } else {
                    picked.getClipData().addItem(new ClipData.Item(uri));
                }
            }
            answer(picked.getData() == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked.getData() == null ? null : picked);
            return;
        }
        if ("camera".equals(action)) {
            System.out.println(Device.showPicture(file(params.get("image"))) ? "camera saw " + params.get("image") : "no camera open");
            return;
        }
        if ("location".equals(action)) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(((Number) params.get("latitude")).doubleValue());
            fix.setLongitude(((Number) params.get("longitude")).doubleValue());
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            return;
        }
        Activity top = ActivityStackManager.getInstance().getTopActivity();
        if ("bridge".equals(action)) {
            android.webkit.WebView web = findWeb(top.getWindow().getDecorView());
            System.out.println(web == null ? "no web view on top" : "bridge " + params.get("url") + " handled: "
                    + shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, String.valueOf(params.get("url"))));
            return;
        }
        if ("wait".equals(action)) {
            waitFor(((Number) params.get("seconds")).longValue() * 1000);
            return;
        }
        if ("notification".equals(action)) {
            tap(String.valueOf(params.get("title")));
            return;
        }
        if ("back".equals(action)) {
            top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        View view = find(root, String.valueOf(params.get("text")));
        System.out.println(view == null ? "no view shows " + params.get("text") : "clicked " + params.get("text"));
        if (view != null) {
            view.performClick();
        }
    }

    /**
     * Lets millis of the app's time pass as Android would: the alarms whose time falls inside fire in
     * time order (a one-shot is removed, a repeating one set again by its interval), each after the
     * main looper has run up to its time, and an alarm set again while one is handled fires too if
     * its time is still inside. The looper's clock is not the wall clock (the app's
     * System.currentTimeMillis(), which RTC alarms are set on), so the wait starts from now on both.
     */
    private void waitFor(long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        while (true) {
            // the earliest alarm inside the wait, its time from the wait's start
            ShadowAlarmManager.ScheduledAlarm next = null;
            long at = 0;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
                long offset = alarm.triggerAtTime - (rtc ? wall : elapsed);
                if (offset <= millis && (next == null || offset < at)) {
                    next = alarm;
                    at = offset;
                }
            }
            if (next == null) {
                break;
            }
            idleTo(elapsed + at);
            alarms.fireAlarm(next);
            settle(200);
            showNotifications();
        }
        idleTo(elapsed + millis);
    }

    private static void idleTo(long elapsedRealtime) {
        long left = elapsedRealtime - SystemClock.elapsedRealtime();
        if (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left));
        }
    }

    /**
     * Taps the notification that shows this title as the shade does: its content intent is sent and,
     * when it cancels itself on a tap, it goes.
     */
    private static void tap(String title) throws Exception {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (title.equals(text(posted, Notification.EXTRA_TITLE))) {
                System.out.println("tapped notification " + title);
                if (notification.contentIntent != null) {
                    notification.contentIntent.send();
                }
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notificationManager().cancel(posted.getTag(), posted.getId());
                }
                return;
            }
        }
        System.out.println("no notification shows " + title);
    }

    /** The system's answer to its open request goes to the activity that asked, as Android hands it. */
    private void answer(int resultCode, Intent data) {
        shadowOf(mAsker).receiveResult(mRequest, resultCode, data);
        mRequest = null;
    }

    /** A path of a call, from where start.sh was started. */
    private static File file(Object path) {
        return Paths.get(System.getProperty("start.dir", "")).resolve(String.valueOf(path)).toFile();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static android.webkit.WebView findWeb(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                android.webkit.WebView found = findWeb(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }
}
