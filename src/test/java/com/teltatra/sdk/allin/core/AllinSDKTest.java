/*
 * Drives the SDK through one app run under Robolectric: the application's start-up, calls made
 * before and after init, the privacy dialog that holds back the platform's init, back-key routing,
 * device and plugin info, legacy store import and the user-agent retry. Test methods share static
 * fields and SDK singletons, so each depends on the ones before it in name order; for example, c
 * keeps the launched game activity in sGame for e. The public static helpers settle, settleUntil,
 * startGame, waitForText and findText are reused by the other test classes to run the main looper
 * in step with real time and to find views by their text.
 */
package com.teltatra.sdk.allin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.ralsatra.pao.game.Device;
import com.ralsatra.pao.game.GameActivity;
import com.ralsatra.pao.server.BackendServer;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebSettings;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The SDK's start, init, calls by name and lifecycle relay, as the game drives them. The methods
 * run in name order: the SDK's state carries from one to the next, as in one app run.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = AllinSDKTest.ShadowWebViewUpdating.class)
public class AllinSDKTest {

    /** The first ask for the default user agent fails, as while the WebView package updates. */
    @Implements(WebSettings.class)
    public static class ShadowWebViewUpdating extends ShadowWebSettings {
        /**
         * Starts true so only the first call in this JVM throws, and every later call goes to the
         * ordinary shadow. Being static, the flag carries across test methods and classes in the
         * same JVM.
         */
        private static boolean sUpdating = true;

        @Implementation
        protected static String getDefaultUserAgent(Context context) {
            if (sUpdating) {
                // Cleared before the throw, since the exception leaves the method and nothing
                // after it would run.
                sUpdating = false;
                throw new AndroidRuntimeException("No WebView installed");
            }
            return ShadowWebSettings.getDefaultUserAgent(context);
        }
    }

    /**
     * Static because JUnit makes a new instance for each test method: c sets it and e reads it.
     */
    private static Activity sGame;

    @Before
    public void startBackend() {
        // Runs before each test method, so the backend is up whichever method runs first.
        BackendServer.start();
    }

    /**
     * Moves the main looper's clock in 20 ms steps while sleeping 20 ms of real time per step, so
     * delayed main-thread posts fall due and other threads get real time to answer. The loop runs
     * at least once, even for 0 ms. For example, settle(50) makes about three steps and advances
     * the looper about 60 ms.
     */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // the SDK's delayed posts run as time goes by
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives worker threads and network calls time, which the looper clock
            // alone does not.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // Runs whatever is already due, without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game's activity started with an empty config, as the game's launch does, on the start's device. */
    public static Activity startGame() {
        Device.setUp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(GameActivity.EXTRA_CONFIG, "{}");
        // setup() takes the activity through create, start, resume and visible, so GameActivity's
        // launch code has run before this returns.
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    /**
     * Lets the app run until the condition holds, up to a minute, long enough for a busy machine;
     * false when it never does.
     */
    public static boolean settleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is on the wall clock. The condition is checked before each settle, so a
        // condition that already holds returns at once with no looper work.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Returns false instead of failing. Callers that need the condition wrap it in
                // assertTrue; the others go on and leave it to a later assert.
                return false;
            }
            settle(50);
        }
        return true;
    }

    /** The view on the activity showing that text, waiting for it; null when none shows. */
    public static View waitForText(Activity activity, String text) throws InterruptedException {
        // One-element array because the lambda may only capture effectively final locals; it keeps
        // the result of the last search.
        View[] view = {null};
        // Searches the whole decor view tree on each round. On timeout, view[0] holds the null
        // from the last search.
        settleUntil(() -> (view[0] = findText(activity.getWindow().getDecorView(), text)) != null);
        return view[0];
    }

    /**
     * Depth-first, children in index order, returning the first TextView whose whole text equals
     * the given text; a partial match does not count. A Button is a TextView, so buttons are found
     * too.
     */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Prefix match against each recorded game callback line. Lines read "module func {json}", so
     * "platform init" matches whatever JSON follows.
     */
    private static boolean received(String line) {
        for (String callback : GameActivity.CALLBACKS) {
            if (callback.startsWith(line)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_appStartRunsTheSdkStartUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the manifest's application class, so the SDK's start-up has run
        // before any test code.
        assertTrue(app instanceof AllinSDKApplication);
        // appOnCreate ran through the Tinker delegate, and the modules were created by class name
        assertSame(app, AllinSDKInternal.getInstance().getContext());
        assertNotNull(BaseWrapperManager.getInstance().getWrapper("privacy"));
        assertNotNull(BaseWrapperManager.getInstance().getWrapper("platform"));
        assertNull(BaseWrapperManager.getInstance().getWrapper("crash"));
    }

    @Test
    public void b_callsBeforeInitAreDropped() {
        Map<String, Object> params = new HashMap<>();
        // Before c starts the game, init has not run: invoke gives null and invokeBool gives
        // false, rather than throwing.
        assertNull(AllinSDK.invoke("privacy", "getPrivacyState", params));
        assertFalse(AllinSDK.invokeBool("privacy", "getPrivacyState", params));
    }

    @Test
    public void c_initAsksPrivacyFirstThenInitsTheOtherModules() throws Exception {
        // Launching the game activity starts init, whose privacy step shows a dialog before
        // anything else.
        sGame = startGame();
        View agree = waitForText(sGame, "同意");
        assertNotNull("the privacy dialog shows", agree);
        assertFalse("the platform waits for the privacy answer", received("platform init"));

        // performClick runs the click listener at once. The answer and the platform init that
        // follows come through posted work, hence the settleUntil.
        agree.performClick();
        settleUntil(() -> received("platform init"));
        // A prefix match, so the answer needs code 1 first; any fields after it are ignored.
        assertTrue(received("privacy showPrivacy {\"code\":1"));
        assertTrue(received("platform init"));
        assertTrue(AllinDataManager.getInstance().isPrivacyAgree());
    }

    @Test
    public void d_callsReachThePluginByModuleName() {
        Map<String, Object> params = new HashMap<>();
        // Reached only because c completed init with privacy agreed; the plugin's answer comes
        // back as a Boolean.
        assertEquals(Boolean.TRUE, AllinSDK.invoke("privacy", "getPrivacyState", params));
        assertTrue(AllinSDK.invokeBool("privacy", "getPrivacyState", params));
        // An empty module name gives null. Unlike the cases below, no callback is checked for it.
        assertNull(AllinSDK.invoke("", "getPrivacyState", params));

        assertNull(AllinSDK.invoke("nomodule", "foo", params));
        // The code tells the failures apart: -1 for an unknown module, and -2 below for an unknown
        // function on a known module.
        assertTrue(received("nomodule foo {\"code\":-1"));
        AllinSDK.invoke("privacy", "noSuchFunction", params);
        assertTrue(received("privacy noSuchFunction {\"code\":-2"));
    }

    @Test
    public void e_backKeyGoesToThePlatformModule() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        Map<String, Object> params = new HashMap<>();
        // The back key's result follows the last setUseAllinExitDialog: false leaves the key to
        // the game, and true makes onKeyDown report it handled.
        params.put("useAllinExit", false);
        AllinSDK.invoke("platform", "setUseAllinExitDialog", params);
        assertFalse(AllinSDK.onKeyDown(sGame, KeyEvent.KEYCODE_BACK, back));
        params.put("useAllinExit", true);
        AllinSDK.invoke("platform", "setUseAllinExitDialog", params);
        assertTrue(AllinSDK.onKeyDown(sGame, KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void f_deviceAndPluginInfo() {
        assertEquals("3.6.30", AllinSDKInternal.getInstance().getPluginVersion());
        assertEquals("com.ralsatra.pao", AllinSystemUtils.getPackageName());
        String deviceId = AllinSystemUtils.getDeviceID();
        assertFalse(deviceId.isEmpty());
        // Asked twice, to show the device ID stays the same within a run.
        assertEquals(deviceId, AllinSystemUtils.getDeviceID());
        assertEquals("pao_game", AllinDataManager.getInstance().getAppId());
    }

    @Test
    public void g_legacyStoresAreImportedAtStart() {
        Application app = RuntimeEnvironment.getApplication();
        // commit() instead of apply(), so the value is written before attachBaseContext reads the
        // store.
        app.getSharedPreferences("allin_device_info", Context.MODE_PRIVATE).edit()
                .putString("device_id", "ANDROID_legacy").commit();
        // Running attachBaseContext again repeats the start-up import, so the legacy device_id
        // becomes the current one and replaces the one f saw.
        AllinBaseManager.getInstance().attachBaseContext(app);
        assertEquals("ANDROID_legacy", AllinSystemUtils.getDeviceID());
    }

    @Test
    public void h_userAgentIsAskedAgainAfterAFailure() throws Exception {
        // This first ask may be the one the shadow makes fail, if nothing asked before it; its
        // result is ignored.
        AllinSystemUtils.getUserAgent();
        // each ask while it is still empty asks the WebView again
        assertTrue(settleUntil(() -> !AllinSystemUtils.getUserAgent().isEmpty()));
    }
}
