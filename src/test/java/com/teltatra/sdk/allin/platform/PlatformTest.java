/*
 * Drives the platform module through AllinSDK.invoke("platform", func, params) the way the game
 * does, against the backend started by BackendServer.start() and the MiCommplatform channel, and
 * checks the callbacks GameActivity collects, the KwaiEventBus events and backend state. Each test
 * goes through call, which waits past the SDK's fast-click filter and clears
 * GameActivity.CALLBACKS and EVENTS, then reads the callback with answer and events with event or
 * posted. The clock, sGame and EVENTS are static and carry over between methods, which JUnit runs
 * in name order. Init in a_ and the sign-in in b_ must therefore come before the product, pay and
 * account methods that rely on them.
 */
package com.teltatra.sdk.allin.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.teltatra.sdk.allin.core.AllinSDKTest.settle;
import static com.teltatra.sdk.allin.core.AllinSDKTest.settleUntil;
import static com.teltatra.sdk.allin.core.AllinSDKTest.waitForText;
import static com.teltatra.sdk.allin.core.AllinSDKTest.startGame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralsatra.pao.game.GameActivity;
import com.ralsatra.pao.server.BackendPlatform;
import com.ralsatra.pao.server.BackendPush;
import com.ralsatra.pao.server.BackendServer;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.channel.heartbeat.UserStatusManager;
import com.teltatra.sdk.allin.core.AllinSDK;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.BaseWrapperManager;
import com.teltatra.sdk.allin.core.eventbus.KwaiEventBus;
import com.teltatra.sdk.allin.internaltools.ToolsTest;
import com.teltatra.sdk.allin.platform.allin.ProductListManager;
import com.teltatra.sdk.allin.platform.splash.SplashActivity;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The platform module (Xiaomi channel) as the game drives it through AllinSDK.invoke("platform",
 * …), against the stand-in backend and the Xiaomi stand-in. The methods run in name order: the
 * signed-in user carries from one to the next, as in one app run.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformTest {

    /**
     * The game activity started in a_ and reused by later methods to find dialogs and, in j_, to
     * finish; it stays null until a_ runs.
     */
    private static Activity sGame;
    /**
     * The elapsed-realtime reading at the end of the previous method, which startBackend uses as
     * the floor for the new method's clock.
     */
    private static long sClock;
    /**
     * Events posted on KwaiEventBus, each kept as "tag data"; the listener registered in a_ fills
     * the list and each call empties it, so event only sees the latest call's posts. A
     * CopyOnWriteArrayList lets event iterate while the listener adds.
     */
    private static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @Before
    public void startBackend() {
        BackendServer.start();
        // Robolectric sets its clock back for each method, but the SDK's fast-click filter
        // remembers the times of the earlier methods' calls: carry the clock on.
        long behind = sClock - SystemClock.elapsedRealtime();
        if (behind > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
        }
    }

    @After
    public void keepClock() {
        // Recorded after every method so the next startBackend knows how far to move the clock.
        sClock = SystemClock.elapsedRealtime();
    }

    /**
     * Calls the module as the game does, past the SDK's 1 s fast-click filter, and returns what
     * the call returned; its callback is read with {@link #answer}.
     */
    private static Object call(String func, Map<String, Object> params) throws InterruptedException {
        // 1100 ms is longer than the 1 s filter window, so the previous call through the SDK never
        // counts as too close to this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Cleared before the invoke so answer, event and posted only see what this call produced.
        GameActivity.CALLBACKS.clear();
        EVENTS.clear();
        Object result = AllinSDK.invoke("platform", func, params);
        // Lets 100 ms of posted work run before returning the call's direct result; answer still
        // waits for the callback on its own.
        settle(100);
        return result;
    }

    /** The callback "platform {func}", waiting for it, as {"code","msg","data"}. */
    private static JSONObject answer(String func) throws Exception {
        return ToolsTest.answer("platform " + func, "");
    }

    private static Map<String, Object> params(Object... keyValues) {
        // Pairs the arguments as key, value, key, value; a repeated key keeps its last value, a
        // non-String key throws ClassCastException and an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> payParams(String productId, String tradeNo) {
        // A full parameter set for a pay call with role r1 on server s1; the tests remove or vary
        // entries to reach each refusal.
        Map<String, Object> map = params("productId", productId, "roleId", "r1", "serverId", "s1",
                "currencyType", "CNY", "notifyUrl", "https://game.example/notify", "extension", "ext-1", "sign", "sig");
        // The trade number is only added when given, so a null tradeNo leaves the key out instead
        // of mapping it to null.
        if (tradeNo != null) {
            map.put("thirdPartyTradeNo", tradeNo);
        }
        return map;
    }

    /** The first event of this tag since the last call, as "tag {data}", else null. */
    private static String event(String tag) {
        for (String event : EVENTS) {
            // Matching the tag plus a space keeps one tag from matching a longer tag that begins
            // with it, so "platform_login" does not match "platform_loginx ...".
            if (event.startsWith(tag + " ")) {
                return event;
            }
        }
        return null;
    }

    private static boolean posted(String tag) {
        return event(tag) != null;
    }

    @Test
    public void a_initAnswersOnceThePlayerAgrees() throws Exception {
        // Registered here and never removed in this class, so posts from every later method land
        // in EVENTS too.
        KwaiEventBus.register(event -> EVENTS.add(event.tag() + " " + event.data()));
        sGame = startGame();
        View agree = waitForText(sGame, "同意");
        assertNotNull("the privacy dialog shows", agree);
        // Agreeing to the privacy dialog is what lets platform init answer with code 1, the
        // success code checked throughout.
        agree.performClick();
        assertEquals(1, answer("init").getInt("code"));
    }

    @Test
    public void b_loginWaitsForTheUpgradeThenSignsInWithTheBackend() throws Exception {
        // With the upgrade flag false, login answers 10041 and leaves the user signed out; the
        // flag is set true before the second attempt.
        AllinDataManager.getInstance().setUpgradeCompletedStatus(false);
        call("login", params());
        assertEquals(10041, answer("login").getInt("code"));
        assertFalse(AllinDataManager.getInstance().isLoginSuccess());

        AllinDataManager.getInstance().setUpgradeCompletedStatus(true);
        call("login", params());
        JSONObject login = answer("login");
        assertEquals(1, login.getInt("code"));
        JSONObject user = login.getJSONObject("data");
        // uid is the channel's uid, while sdk_user_id is the SDK's own id, which AllinDataManager
        // keeps and the platform_login event carries as game_id.
        assertEquals(MiCommplatform.STAND_IN_UID, user.getString("uid"));
        assertEquals("xiaomi", user.getString("login_type"));
        assertFalse(user.getString("sdk_token").isEmpty());
        assertTrue(AllinDataManager.getInstance().isLoginSuccess());
        assertEquals(user.getString("sdk_user_id"), AllinDataManager.getInstance().getUserData().getSdkUserId());
        assertTrue(event("platform_login").contains("game_id=" + user.getString("sdk_user_id")));
        // the same Xiaomi account is the same SDK user on the next sign-in
        call("login", params());
        assertEquals(user.getString("sdk_user_id"), answer("login").getJSONObject("data").getString("sdk_user_id"));
    }

    @Test
    public void c_productListIsCachedAndRefreshed() throws Exception {
        // Depends on the sign-in from b_; after logout in f_ the same call answers 10004.
        call("getProductList", params());
        JSONArray products = answer("getProductList").getJSONObject("data").getJSONArray("products");
        assertEquals(3, products.length());
        assertEquals("pao_gem_60", products.getJSONObject(0).getString("productId"));
        assertEquals(600, products.getJSONObject(0).getInt("price"));
        assertEquals("CNY", products.getJSONObject(0).getString("currencyType"));

        // the cache answers at once while the list is refreshed; the refresh finds nothing on sale
        BackendPlatform.clearCatalogue("pao_game");
        // Answered from the cache with the same 3 products even though the catalogue is now empty.
        call("getProductList", params());
        assertEquals(3, answer("getProductList").getJSONObject("data").getJSONArray("products").length());
        // Waits until the refresh has found the empty catalogue and dropped the cache; only then
        // does the next call reach the backend and answer 10020.
        settleUntil(() -> ProductListManager.getInstance().getCacheProductListData() == null);
        call("getProductList", params());
        assertEquals(10020, answer("getProductList").getInt("code"));
        // Puts the catalogue back for the pay calls in d_.
        BackendPlatform.resetCatalogue();
    }

    @Test
    public void d_payChecksOrdersAndVerifiesThePaidOrder() throws Exception {
        // parameters, then the fast-click filter before anything else
        Map<String, Object> noSign = payParams("pao_gem_60", null);
        // Without sign the call is refused with 10015.
        noSign.remove("sign");
        call("pay", noSign);
        // Made without call's 1100 ms wait, so it falls inside the 1 s filter after the previous
        // call and is refused with 10013 instead of being checked.
        AllinSDK.invoke("platform", "pay", payParams("pao_gem_60", null));
        // the first call's answer, then the refusal of the second, which came too soon
        settleUntil(() -> GameActivity.CALLBACKS.size() >= 2);
        // The first call's answer sits at index 0 of GameActivity.CALLBACKS and the refused second
        // call at index 1.
        assertEquals(10015, answer("pay").getInt("code"));
        assertTrue(GameActivity.CALLBACKS.get(1).startsWith("platform pay {\"code\":10013"));

        // A productId missing from the catalogue answers 10014.
        call("pay", payParams("pao_gem_unknown", null));
        assertEquals(10014, answer("pay").getInt("code"));

        // the pay server's limit refuses, and its message is shown
        String gameId = AllinDataManager.getInstance().getUserData().getSdkUserId();
        // A limit of 500 is below the 600 price of pao_gem_60, so the order is refused with 10060,
        // and the tip shows the limit divided by 100, 5.
        BackendPlatform.setMonthlyPayLimit(gameId, 500);
        call("pay", payParams("pao_gem_60", null));
        assertEquals(10060, answer("pay").getInt("code"));
        View tip = waitForText(sGame, "本月充值已达上限（5元），暂时无法充值");
        assertNotNull(tip);
        ((View) tip.getParent()).performClick();
        // Setting -1 lets the orders that follow through.
        BackendPlatform.setMonthlyPayLimit(gameId, -1);

        // ordered, then Xiaomi answers unpaid
        call("pay", payParams("pao_gem_60", null));
        JSONObject unpaid = answer("pay");
        // Before setPaid(true) the channel reports the purchase unpaid, so the call answers 11503
        // after the order was created and order_event posted.
        assertEquals(11503, unpaid.getInt("code"));
        assertTrue(posted("order_event"));
        String unpaidOrder = MiCommplatform.getLastBuyInfo().getCpOrderId();
        // The channel is asked for 6 for a product listed at 600, so the amount is the price
        // divided by 100; the backend still holds that order at status 0.
        assertEquals(6, MiCommplatform.getLastBuyInfo().getAmount());
        assertEquals(0, BackendPlatform.orderStatus(unpaidOrder));

        // paid: the order is verified with the pay server before the game hears of it
        MiCommplatform.setPaid(true);
        // T-1 is the game's trade number; sending it again below is what makes the second call
        // count as already paid.
        call("pay", payParams("pao_gem_300", "T-1"));
        JSONObject paid = answer("pay");
        assertEquals(1, paid.getInt("code"));
        String orderId = paid.getJSONObject("data").getString("orderId");
        assertEquals(MiCommplatform.getLastBuyInfo().getCpOrderId(), orderId);
        // pao_gem_300 is listed at 3000, and the backend holds the verified order at status 2.
        assertEquals(3000, paid.getJSONObject("data").getInt("price"));
        assertEquals(2, BackendPlatform.orderStatus(orderId));
        assertTrue(posted("purchase_event"));

        // the same trade number again: already paid (160), answered paid without a second charge
        call("pay", payParams("pao_gem_300", "T-1"));
        assertEquals(1, answer("pay").getInt("code"));
        // The channel's last purchase is still this order and no order_event was posted, so no
        // second purchase was started.
        assertEquals(orderId, MiCommplatform.getLastBuyInfo().getCpOrderId());
        assertFalse(posted("order_event"));
    }

    @Test
    public void e_roleDataAndAccountInfo() throws Exception {
        // Stores the role in AllinDataManager's game data and posts platform_role_update.
        call("updateRoleData", params("roleId", "r1", "roleName", "Hero", "level", 12, "serverId", "s1"));
        assertTrue(posted("platform_role_update"));
        assertEquals("Hero", AllinDataManager.getInstance().getGameData().roleName);
        call("enterGame", params("roleId", "r1", "roleName", "Hero2"));
        assertTrue(posted("platform_enter_game"));
        // enterGame leaves update_timing at "0" in the stored game data.
        assertEquals("0", AllinDataManager.getInstance().getGameData().updateTiming);

        call("getAccountInfo", params());
        JSONObject info = answer("getAccountInfo");
        assertEquals(1, info.getInt("code"));
        // getAccountInfoSync returns the account as a JSON string directly instead of through a
        // callback; its sdk_user_id must match the callback's.
        JSONObject sync = new JSONObject((String) call("getAccountInfoSync", params()));
        assertEquals(sync.getString("sdk_user_id"), info.getJSONObject("data").getString("sdk_user_id"));
        // the account's uid is the channel's; the push uid the push module binds with stays apart
        assertEquals(MiCommplatform.STAND_IN_UID, sync.getString("uid"));
        // An update with update_timing 0 leads the push module to bind; the wait ends once the
        // backend holds a binding, whose uid must equal the first passport's uid.
        call("updateRoleData", params("roleId", "r1", "serverId", "s1", "update_timing", 0));
        settleUntil(() -> !BackendPush.bindings().isEmpty());
        assertEquals(BackendPush.passports().get(0).uid, BackendPush.bindings().get(0).uid);
        // hasLogout and hasUserCenter return their answers directly as Booleans.
        assertEquals(Boolean.TRUE, call("hasLogout", params()));
        assertEquals(Boolean.FALSE, call("hasUserCenter", params()));
    }

    @Test
    public void f_heartbeatKickOutLogsOutOnceConfirmed() throws Exception {
        // the user status of a heartbeat answer (Robolectric drops the beats posted by earlier methods)
        UserStatusManager.getInstance().processUserStatus(
                new JSONObject("{\"message\":\"kicked out\",\"is_logout\":true,\"remind_type\":1}"), true);
        // The kicked-out status shows a dialog and logout only follows its confirm click, so the
        // callbacks are cleared just before the click and the logout answer read is the click's.
        View confirm = waitForText(sGame, "确认");
        GameActivity.CALLBACKS.clear();
        confirm.performClick();
        assertEquals(1, answer("logout").getInt("code"));
        assertFalse(AllinDataManager.getInstance().isLoginSuccess());
    }

    @Test
    public void f_logoutForgetsTheUser() throws Exception {
        // In name order this runs after the kick has already signed the user out, and logout still
        // answers 1 and posts platform_logout.
        call("logout", params());
        assertEquals(1, answer("logout").getInt("code"));
        assertTrue(posted("platform_logout"));
        assertFalse(AllinDataManager.getInstance().isLoginSuccess());

        // With no signed-in user, the product list, account info and pay calls all answer 10004.
        call("getProductList", params());
        assertEquals(10004, answer("getProductList").getInt("code"));
        call("getAccountInfo", params());
        assertEquals(10004, answer("getAccountInfo").getInt("code"));
        call("pay", payParams("pao_gem_60", null));
        assertEquals(10004, answer("pay").getInt("code"));
    }

    @Test
    public void g_exitAndTheBackKey() throws Exception {
        call("exit", params());
        // exit answers with the channel's exit result: 1 first, then 10001 once
        // setExitResultCode(-1) is set.
        assertEquals(1, answer("exit").getInt("code"));
        MiCommplatform.setExitResultCode(-1);
        call("exit", params());
        assertEquals(10001, answer("exit").getInt("code"));
        // Sets the channel's exit result to 10001 for the calls that follow.
        MiCommplatform.setExitResultCode(10001);

        call("setUseAllinExitDialog", params("useAllinExit", false));
        // With the SDK's exit dialog off, the back key is not consumed and no exit callback comes;
        // with it on, back returns true and answers exit with 1.
        assertEquals(Boolean.FALSE, call("onKeyDown", params("keyCode", KeyEvent.KEYCODE_BACK)));
        assertTrue(GameActivity.CALLBACKS.isEmpty());
        call("setUseAllinExitDialog", params("useAllinExit", true));
        assertEquals(Boolean.TRUE, call("onKeyDown", params("keyCode", KeyEvent.KEYCODE_BACK)));
        assertEquals(1, answer("exit").getInt("code"));
        // The volume key is not consumed even with the dialog on.
        assertEquals(Boolean.FALSE, call("onKeyDown", params("keyCode", KeyEvent.KEYCODE_VOLUME_UP)));

        // an account template that shows the SDK's exit view makes it "allin", whatever the pay one does
        List<String> reports = new CopyOnWriteArrayList<>();
        // Both report overloads record "event params", so the exit report can be searched for
        // exitType.
        Reporter.setReporter(new Reporter.IReporter() {
            public void report(int type, String event, Map<String, Object> params) {
                reports.add(event + " " + params);
            }

            public void report(String sdkId, String event, Map<String, Object> params) {
                reports.add(event + " " + params);
            }
        });
        // Kept so the template list can be put back after the check.
        PlatformTemplate xiaomi = PlatformDistribution.getInstance().getAccountTemplate();
        // The unnamed template comes first and names itself "allin"; with it in the list, exit
        // reports exitType=allin.
        PlatformDistribution.getInstance().setTemplates(Arrays.asList(new PlatformTemplate() {
            public String getPlatformName() {
                return "allin";
            }

            public String getPlatformVersion() {
                return "1";
            }
        }, xiaomi));
        call("exit", params());
        // Restored before the assertion, so a failing check does not leave the extra template in
        // place for later methods.
        PlatformDistribution.getInstance().setTemplates(Collections.singletonList(xiaomi));
        assertTrue(reports.toString(), reports.toString().contains("exitType=allin"));
    }

    @Test
    public void h_splashShowsTheImageForTwoSeconds() {
        // setup takes the activity through create, start and resume; the image is the first child
        // of the content view.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView image = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(image.getDrawable());
        assertFalse(splash.isFinishing());
        // Still open at 1.9 s and finishing by 2.1 s, which places the close within the 200 ms
        // around two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void i_loginCancelledOrFailedAtTheChannel() throws Exception {
        // Channel result -12 answers 10001 and -102 answers 11501, both leaving the user signed
        // out; 0 is set back afterwards.
        MiCommplatform.setLoginResultCode(-12);
        call("login", params());
        assertEquals(10001, answer("login").getInt("code"));
        MiCommplatform.setLoginResultCode(-102);
        call("login", params());
        assertEquals(11501, answer("login").getInt("code"));
        assertFalse(AllinDataManager.getInstance().isLoginSuccess());
        MiCommplatform.setLoginResultCode(0);
    }

    @Test
    public void j_initAnswers11500WhenTheMainActivityIsFinishing() throws Exception {
        // the SDK inits its modules once per run: the platform module is started again as the
        // module start does it, with the game's activity on its way out
        sGame.finish();
        GameActivity.CALLBACKS.clear();
        BaseWrapperManager.getInstance().getWrapper("platform").init(new HashMap<>(), null);
        // With sGame finishing, init answers 11500 instead of 1.
        assertEquals(11500, answer("init").getInt("code"));
    }
}
