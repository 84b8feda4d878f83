/*
 * Runs the privacy module the way the game reaches it: the consent dialog at start-up,
 * AllinSDK.invoke("privacy", func, params) calls, consent asked before a channel login through
 * KwaiPrivacy, and the OAID load through UniqueId. The choice is read back from the MMKV key
 * all_in_privacy_agree and from AllinDataManager, opened pages through an Instrumentation monitor,
 * and tracked events through TrackingTest.hive. sGame, sInstrumentation and the clock are static
 * and set in name order: a_ starts the game and refuses, b_ agrees, and later methods rely on that
 * agreed state and on events that earlier methods tracked.
 */
package com.teltatra.sdk.allin.privacy;

import static com.teltatra.sdk.allin.core.AllinSDKTest.findText;
import static com.teltatra.sdk.allin.core.AllinSDKTest.settle;
import static com.teltatra.sdk.allin.core.AllinSDKTest.settleUntil;
import static com.teltatra.sdk.allin.core.AllinSDKTest.startGame;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.ralsatra.pao.game.GameActivity;
import com.teltatra.sdk.allin.core.AllinSDKTest;
import com.ralsatra.pao.server.BackendServer;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.core.AllinSDK;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.track.TrackingTest;
import com.teltatra.sdk.allin.privacy.cn.KwaiPrivacy;
import com.teltatra.sdk.allin.uniqueid.UniqueId;
import com.teltatra.sdk.allin.uniqueid.oaid.OAIDManager;
import com.vivo.vms.IdProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The privacy module (consent dialog, the game's privacy calls, third-channel consent) and the
 * OAID load, as the game reaches them. The methods run in name order, as in one app run.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrivacyTest {

    /**
     * Started in a_; later methods search its window for dialogs.
     */
    private static Activity sGame;
    private static long sClock;
    /**
     * The instrumentation the game activity was created with, taken in a_ so d_ can add a monitor
     * that catches the page the activity starts.
     */
    private static Instrumentation sInstrumentation;

    @Before
    public void startBackend() {
        BackendServer.start();
        // Robolectric sets its clock back for each method; the fast-click filter remembers the old times
        long behind = sClock - SystemClock.elapsedRealtime();
        // 1100 ms is added on top each time, so each method starts past the 1 s fast-click filter
        // even when the clock has not fallen behind; a behind of -300 gives 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(behind, 0) + 1100));
    }

    @After
    public void keepClock() {
        // Saved at the end of each method for the next startBackend.
        sClock = SystemClock.elapsedRealtime();
    }

    private static View waitForText(String text) throws InterruptedException {
        return AllinSDKTest.waitForText(sGame, text);
    }

    /**
     * call adds no filter wait of its own; d_ idles 1100 ms itself before its second
     * showPrivacyProtocol call.
     */
    private static Object call(String func, Object... keyValues) throws InterruptedException {
        Map<String, Object> params = new HashMap<>();
        // Same key, value pairing as in PlatformTest; an odd count throws at the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        // Cleared so checks on CALLBACKS see only this call's answers.
        GameActivity.CALLBACKS.clear();
        Object result = AllinSDK.invoke("privacy", func, params);
        settle(200);
        return result;
    }

    private static String storedChoice() {
        // Returns the stored consent as "true" or "false", or the given default when nothing has
        // been stored.
        return MMKVUtils.getString("all_config_channel", "all_in_privacy_agree", "");
    }

    @Test
    public void a_refusingAtInitStoresFalseAndInitGoesOn() throws Exception {
        sGame = startGame();
        sInstrumentation = ShadowInstrumentation.getInstrumentation();
        View refuse = waitForText("不同意");
        assertNotNull("the consent dialog shows", refuse);
        // The dialog's description view, found by its resource name.
        TextView desc = sGame.getWindow().getDecorView().findViewById(ResUtil.getId(sGame, "tv_desc"));
        assertTrue("with the agreement text fetched from the privacy host at app start",
                desc.getText().toString().contains("请阅读并同意"));

        // Refusing closes the dialog and answers showPrivacy with code 0, and platform init still
        // answers, so the wait is on the init callback.
        refuse.performClick();
        settleUntil(() -> GameActivity.CALLBACKS.toString().contains("platform init"));
        assertNull("the dialog is gone", findText(sGame.getWindow().getDecorView(), "不同意"));
        assertTrue(GameActivity.CALLBACKS.toString(), GameActivity.CALLBACKS.toString().contains("privacy showPrivacy {\"code\":0"));
        assertTrue(GameActivity.CALLBACKS.toString().contains("platform init"));
        // The refusal is stored as "false" and read back as false by both AllinDataManager and
        // getPrivacyState.
        assertEquals("false", storedChoice());
        assertFalse(AllinDataManager.getInstance().isPrivacyAgree());
        assertEquals(Boolean.FALSE, call("getPrivacyState"));
    }

    @Test
    public void b_setPrivacyStateStoresOnlyAnAgreement() throws Exception {
        // The string "no" is not taken as agreement and the state stays false; only the Boolean
        // true below agrees.
        call("setPrivacyState", "agree", "no");
        assertEquals(Boolean.FALSE, call("getPrivacyState"));
        call("setPrivacyState", "agree", true);
        assertEquals(Boolean.TRUE, call("getPrivacyState"));
        assertTrue(AllinDataManager.getInstance().isPrivacyAgree());
        // an agreement is never withdrawn this way
        call("setPrivacyState", "agree", "false");
        assertEquals("true", storedChoice());
    }

    @Test
    public void c_showPrivacyWhenAgreedAnswersAtOnceWithoutDialog() throws Exception {
        // Since b_ stored agreement, showPrivacy answers code 1 straight away and no agree button
        // appears in the window.
        call("showPrivacy");
        assertTrue(GameActivity.CALLBACKS.toString(), GameActivity.CALLBACKS.toString().contains("privacy showPrivacy {\"code\":1"));
        assertNull(findText(sGame.getWindow().getDecorView(), "同意"));
    }

    @Test
    public void d_showPrivacyProtocolOpensTheAgreementPage() throws Exception {
        // the game activity starts it through the instrumentation it was made with
        List<Intent> opened = new CopyOnWriteArrayList<>();
        // Returning a result from onStartActivity makes the instrumentation hand back that result
        // without launching the page, while the intent is recorded.
        sInstrumentation.addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                opened.add(intent);
                return new Instrumentation.ActivityResult(Activity.RESULT_OK, null);
            }
        });
        // The protocol name becomes the last path segment of the page's URL, with channel and
        // app_id added as query parameters.
        call("showPrivacyProtocol", "protocol", "policy");
        assertEquals(1, opened.size());
        Intent page = opened.get(0);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        Uri uri = page.getData();
        assertTrue(uri.toString(), uri.getPath().endsWith("/api/gm/service/sdk/reminder/policy"));
        assertEquals("xiaomi", uri.getQueryParameter("channel"));
        assertEquals("pao_game", uri.getQueryParameter("app_id"));

        // no protocol named: nothing opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With no protocol parameter nothing is started, so the count stays at 1.
        call("showPrivacyProtocol");
        assertEquals(1, opened.size());
    }

    @Test
    public void e_thirdChannelConsent() throws Exception {
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        // b_ left the choice "true", so the callback answers true without a dialog.
        KwaiPrivacy.getInstance().showThirdChannelPrivacy((isAgree, args) -> answers.add(isAgree));
        settleUntil(() -> !answers.isEmpty());
        assertEquals("an agreed player is not asked again", "[true]", answers.toString());

        // a player who has not agreed is asked before the channel's login
        MMKVUtils.saveString("all_config_channel", "all_in_privacy_agree", "false");
        KwaiPrivacy.getInstance().showThirdChannelPrivacy((isAgree, args) -> answers.add(isAgree));
        View agree = waitForText("同意");
        assertNotNull("the consent dialog shows", agree);
        agree.performClick();
        // The agree click answers the second callback with true and stores "true".
        settleUntil(() -> answers.size() == 2);
        assertEquals("[true, true]", answers.toString());
        assertEquals("true", storedChoice());
        // reported as the dialog closed: waited for here, while this start still runs
        assertNotNull(TrackingTest.hive("allin_sdk_privacy_agree", "scene", "channel", "agree", true));
    }

    @Test
    public void f_loadOaidAnswersEmptyWithoutAVendorService() throws Exception {
        List<String> oaids = new CopyOnWriteArrayList<>();
        // With no vendor id service installed, loadOAID answers once with an empty string, and
        // getOaidBackup is empty as well.
        UniqueId.loadOAID(RuntimeEnvironment.getApplication(), oaids::add);
        settleUntil(() -> !oaids.isEmpty());
        assertEquals(1, oaids.size());
        assertEquals("", oaids.get(0));
        assertEquals("", UniqueId.getOaidBackup());
    }

    @Test
    public void g_loadOaidTakesTheVendorServicesOaid() throws Exception {
        // a vivo phone, with its id service
        ShadowSystemProperties.override("ro.vivo.os.version", "13.0");
        ProviderInfo service = new ProviderInfo();
        service.authority = "com.vivo.vms.IdProvider";
        service.name = IdProvider.class.getName();
        service.packageName = "com.vivo.vms";
        // The provider is created with this ProviderInfo and also registered with the package
        // manager below, so queries to its authority reach it.
        Robolectric.buildContentProvider(IdProvider.class).create(service);
        PackageInfo vivo = new PackageInfo();
        vivo.packageName = "com.vivo.vms";
        // The vendor package is installed so that the OAID code can find it on the device.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vivo);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(service);
        // as in a new process: the OAID is loaded once per process
        ReflectionHelpers.setStaticField(OAIDManager.class, "mIsInited", new AtomicBoolean(false));
        List<String> oaids = new CopyOnWriteArrayList<>();
        UniqueId.loadOAID(RuntimeEnvironment.getApplication(), oaids::add);
        settleUntil(() -> !oaids.isEmpty());
        // The expected OAID is read from the same provider URI, first row and first column; the
        // callback must have received exactly that value, once. The cursor is closed by the
        // try-with-resources.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID"), null, null, null, null)) {
            row.moveToFirst();
            assertEquals(Collections.singletonList(row.getString(0)), oaids);
        }
    }

    @Test
    public void h_privacyEventsReachTheBackend() throws Exception {
        // Each of these events was tracked in an earlier method (the dialog, the refusal, the
        // already-agreed answer and the opened protocol page), so this method only passes when it
        // runs after them.
        assertNotNull(TrackingTest.hive("allin_sdk_privacy_show", "scene", "privacy"));
        assertNotNull(TrackingTest.hive("allin_sdk_privacy_refuse", "scene", "privacy", "agree", false));
        assertNotNull(TrackingTest.hive("allin_sdk_privacy_already_agree", "agree", true));
        assertNotNull(TrackingTest.hive("allin_sdk_privacy_protocol_open", "protocol", "policy"));
    }
}
