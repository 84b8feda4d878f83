/*
 * Drives the wiki and share modules through AllinSDK.invoke and WikiManager, then checks the
 * resource files under the app's files directory, the download count, the web view found in the
 * view tree, JS bridge answers, the activities started and the callbacks. Resources first arrive
 * in v1 and are moved to v2 only when the whole batch checks out. @Before restarts the backend and
 * the game for each method, and answer() reads callbacks newest first. Starts made through the
 * SDK's kept context are read by reflection on its Instrumentation; others are read from the
 * current Application's shadow. a_ gives consent and fills the MD5 cache, and the later methods
 * rely on that.
 */
package com.teltatra.sdk.allin.wiki;

import static com.teltatra.sdk.allin.core.AllinSDKTest.settle;
import static com.teltatra.sdk.allin.core.AllinSDKTest.settleUntil;
import static com.teltatra.sdk.allin.core.AllinSDKTest.startGame;
import static com.teltatra.sdk.allin.core.AllinSDKTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralsatra.pao.game.GameActivity;
import com.ralsatra.pao.server.BackendServer;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.core.AllinSDK;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.core.allin.DeviceIdManager;
import com.teltatra.sdk.allin.plugin.wiki.WikiManager;
import com.teltatra.sdk.allin.plugin.wiki.utils.CacheHelper;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The wiki module (skin resources at init, the game wiki, its screens and JS bridges) and the share
 * module (QQ, Weibo, Xiaohongshu) as the game reaches them, against the stand-in backend. The
 * methods run in name order: the SDK's state carries from one to the next.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WikiShareTest {

    private static Activity sGame;
    private static final JSONObject[] CLOSED = new JSONObject[1];

    @Before
    public void startTheGame() {
        BackendServer.start();
        // Robolectric makes each method a new app run: the game starts again (the SDK inits once)
        sGame = startGame();
        CLOSED[0] = null;
    }

    /**
     * Alternating key and value as in the push tests: an odd count throws on the last key, and a
     * repeated key keeps its later value.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** The latest callback "module func" as {"code","msg","data"}, null when none came. */
    private static JSONObject answer(String moduleFunc) throws Exception {
        // Scans from the end, so a func answered several times gives its latest answer. Adding the
        // space to the prefix stops "share share" from matching a longer func name.
        for (int i = GameActivity.CALLBACKS.size() - 1; i >= 0; i--) {
            String line = GameActivity.CALLBACKS.get(i);
            if (line.startsWith(moduleFunc + " ")) {
                return new JSONObject(line.substring(moduleFunc.length() + 1));
            }
        }
        return null;
    }

    /** The visible web view drawn last: the page on top. */
    private static WebView web(Activity activity) {
        return web(activity.getWindow().getDecorView());
    }

    private static WebView web(View view) {
        // An invisible view returns null without looking at its children; a visible WebView is
        // returned as it is.
        if (view.getVisibility() != View.VISIBLE || view instanceof WebView) {
            return view.getVisibility() == View.VISIBLE ? (WebView) view : null;
        }
        // A view that is not a ViewGroup starts the loop at -1 and gives null. Children are
        // scanned from last to first, so the one drawn last, which sits on top, wins.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            WebView found = web(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page calls a JS bridge; returns the last script the page was answered with. */
    private static String bridge(WebView web, String url) throws Exception {
        // Calls the client's URL hook directly, as the page navigating to a jsbridge: URL would.
        // If the bridge evaluates no script, the result is the script from an earlier answer.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        settle(100);
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The player presses the back key on the game. */
    private static void back() throws Exception {
        // Only ACTION_DOWN is sent, and that is enough for the SDK's back handling to react.
        sGame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(100);
    }

    /** Starts the activity the SDK asked for. */
    private static ActivityController<? extends Activity> started() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class comes from the intent's component name, and setup() takes it through create,
        // start and resume.
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** The next start through the SDK's app context, which belongs to the first method's app run. */
    private static Intent startedBySdkContext() {
        Object base = ((ContextWrapper) AllinBaseManager.getInstance().getContext()).getBaseContext();
        // Same as in the push tests, except that the Instrumentation is read straight from the
        // mInstrumentation field.
        Object instrumentation = ReflectionHelpers.getField(ReflectionHelpers.getField(base, "mMainThread"), "mInstrumentation");
        return ReflectionHelpers.callInstanceMethod(Shadow.extract(instrumentation), "getNextStartedActivity");
    }

    private static int files(String dir) {
        // A missing directory counts as 0 files, so the first check works before any download has
        // happened.
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), dir).listFiles();
        return files == null ? 0 : files.length;
    }

    private static long downloads() {
        // The count covers the whole request log, so later methods compare against a value taken
        // before their own requests.
        return BackendServer.requests().stream().filter(r -> r.contains("/activity/open/res/")).count();
    }

    /** Whether the SDK logged that line, e.g. "WikiManager: delete v1" when it judged a batch failed. */
    private static boolean logged(String line) {
        return ShadowLog.getLogs().stream().anyMatch(log -> line.equals(log.msg));
    }

    @Test
    public void a_initDownloadsTheWikiSkinOnce() throws Exception {
        // the dialog waits for the agreement text, fetched before the stand-in server was up
        waitForText(sGame, "同意").performClick();
        // The batch is accepted only when all 8 files are in v2 and v1 is empty again.
        settleUntil(() -> files("v2") == 8 && files("v1") == 0);
        assertEquals("8 resources checked and moved to v2", 8, files("v2"));
        assertEquals(0, files("v1"));
        assertEquals(8, downloads());
        // the MD5s are cached: a second request downloads nothing
        WikiManager.getIns().requestWikiRes(sGame, AllinHostConstant.getINS().getHostWiki(), "pao_game");
        settle(1500);
        assertEquals(8, downloads());
    }

    @Test
    public void b_gameWikiOpensAndAnswersTheGame() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Role data with update_timing "1" is passed on, so getBaseInfo answers with role-id r1.
        AllinSDK.invoke("platform", "updateRoleData", map("roleId", "r1", "roleName", "Ann", "update_timing", "1"));
        AllinSDK.invoke("wiki", "openGameWiki", map("entranceParam", map("teamId", "t 1"), "extensionData", map("k", "v")));
        settle(300);
        WebView web = web(sGame);
        // entranceParam becomes the query string, and the space in "t 1" is encoded as +.
        assertEquals("https://gamewiki.example/wiki?teamId=t+1", shadowOf(web).getLastLoadedUrl());
        // The toolbar shows the wiki frame sitting on top of the game activity.
        assertNotNull(sGame.findViewById(ResUtil.getId(sGame, "toolbar")));

        // The answer calls the JS function named in the callback parameter with the base info,
        // including the role and the extensionData given at open.
        String js = bridge(web, "jsbridge://getBaseInfo?callback=onBaseInfo");
        assertTrue(js, js.startsWith("javascript:onBaseInfo(") && js.contains("\"role-id\":\"r1\"")
                && js.contains("\"extensionData\":{\"k\":\"v\"}"));
        // The data parameter is the URL-encoded JSON {"team":"a"}.
        bridge(web, "jsbridge://dataTransfer?data=%7B%22team%22%3A%22a%22%7D");
        bridge(web, "jsbridge://closeWebView");
        assertEquals("a", answer("wiki dataTransfer").getJSONObject("data").getString("team"));
        // closeWebView answers closeGameWiki with code 1 and removes the frame.
        assertEquals(1, answer("wiki closeGameWiki").getInt("code"));
        assertNull("the frame is gone", sGame.findViewById(ResUtil.getId(sGame, "toolbar")));
    }

    @Test
    public void b_gameWikiClosesOnTheBackKeyAsOnItsClose() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AllinSDK.invoke("wiki", "openGameWiki", map());
        settle(300);
        bridge(web(sGame), "jsbridge://dataTransfer?data=%7B%22team%22%3A%22b%22%7D");
        // After this clear, the dataTransfer answer can only come from the close that the back key
        // causes, so the data passed through the bridge is reported when the wiki closes.
        GameActivity.CALLBACKS.clear();
        back();
        assertEquals("b", answer("wiki dataTransfer").getJSONObject("data").getString("team"));
        // Exactly one close callback with code 1.
        assertEquals(1, GameActivity.CALLBACKS.stream().filter(c -> c.startsWith("wiki closeGameWiki {\"code\":1")).count());
        assertNull("the frame is gone", sGame.findViewById(ResUtil.getId(sGame, "toolbar")));
    }

    @Test
    public void c_c1WikiBridgesAndTimeoutPage() throws Exception {
        // Opens the wiki inside the game activity, with a listener that stores the data it gets
        // when the wiki closes.
        WikiManager.getIns().openWiki("https://gamewiki.example/wiki?page=c1", map("projectCode", "c1"), data -> CLOSED[0] = data);
        settle(300);
        WebView web = web(sGame);
        assertEquals("https://gamewiki.example/wiki?page=c1", shadowOf(web).getLastLoadedUrl());
        assertEquals("javascript:o({\"orientation\":1})", bridge(web, "jsbridge://getOrientationForWiki?callback=o"));
        bridge(web, "jsbridge://setGravitySwitchForWiki?isSupport=false");
        // Switching gravity off leaves the game requesting sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, sGame.getRequestedOrientation());
        bridge(web, "jsbridge://openOutsideBrowser?url=ftp%3A%2F%2Fx.example%2Fa");
        // An ftp URL starts nothing; only the https one opens a browser, with the URL as the
        // intent's data.
        assertNull("only http(s) goes out", startedBySdkContext());
        bridge(web, "jsbridge://openOutsideBrowser?url=https%3A%2F%2Fx.example%2Fa");
        assertEquals("https://x.example/a", startedBySdkContext().getDataString());

        // no page after 20 s: the downloaded 404 page shows over it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        String shown = shadowOf(web(sGame)).getLastLoadedUrl();
        assertTrue(shown, shown.contains("/v2/allin_sdk_wiki_404.html"));
        // Closing from the timeout page still tells the listener.
        sGame.findViewById(ResUtil.getId(sGame, "finishImg")).performClick();
        assertNotNull(CLOSED[0]);
    }

    @Test
    public void c_c1WikiClosesOnTheBackKeyOnce() throws Exception {
        int[] closes = new int[1];
        WikiManager.getIns().openWiki("https://gamewiki.example/wiki?page=c1", map("projectCode", "c1"), data -> closes[0]++);
        settle(300);
        // The first back key closes the view; the second finds nothing open, so the listener count
        // stays at 1.
        back();
        assertNull("the view is gone", sGame.findViewById(ResUtil.getId(sGame, "finishImg")));
        back();
        assertEquals("the listener heard the back key once", 1, closes[0]);
        // the SDK follows this app run's activities, as it does the game's from its start
        ActivityLifeCycleManager.ins().register(RuntimeEnvironment.getApplication());
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // A later plain activity's decor keeps system UI visibility 0, so no flags set by the wiki
        // remain.
        assertEquals("the closed wiki leaves a later screen's bars alone", 0,
                next.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void d_wikiActivitiesTellTheListenerOnClose() throws Exception {
        // game data of update timing "3" is not passed on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AllinSDK.invoke("platform", "updateRoleData", map("roleId", "r2", "update_timing", "3"));
        // With an explicit URL the game wiki opens as its own activity rather than as a frame, so
        // started() builds it.
        WikiManager.getIns().openGameWiki("https://gamewiki.example/wiki?page=x", map(), data -> CLOSED[0] = data);
        ActivityController<? extends Activity> wiki = started();
        WebView web = web(wiki.get());
        assertEquals("https://gamewiki.example/wiki?page=x", shadowOf(web).getLastLoadedUrl());
        // role-id is empty because the role data with timing "3" was not passed on.
        assertTrue(bridge(web, "jsbridge://getBaseInfo?callback=f").contains("\"role-id\":\"\""));
        // The id is looked up through the game activity; this works because both activities share
        // the app's resources.
        wiki.get().findViewById(ResUtil.getId(sGame, "backImg")).performClick();
        settle(100);
        assertTrue(wiki.get().isFinishing());
        assertNotNull(CLOSED[0]);
        // Tears the activity down before the next one is built.
        wiki.pause().stop().destroy();

        // the deprecated activity: the back key tells the listener
        CLOSED[0] = null;
        WikiManager.getIns().openGameWikiForC5("https://gamewiki.example/wiki?page=c5", null, data -> CLOSED[0] = data);
        ActivityController<? extends Activity> c5 = started();
        assertEquals("https://gamewiki.example/wiki?page=c5", shadowOf(web(c5.get())).getLastLoadedUrl());
        c5.get().onBackPressed();
        assertTrue(c5.get().isFinishing());
        assertNotNull(CLOSED[0]);
        c5.pause().stop().destroy();
    }

    @Test
    public void e_aFailedDownloadDropsTheBatch() throws Exception {
        // Clearing the MD5 cache makes all 8 resources download again.
        CacheHelper.getInstance().clear();
        BackendServer.failNext("/activity/open/res/allin_sdk_wiki_back.png", 1);
        // the failing download answers late, after the others and after more than a second
        CountDownLatch late = new CountDownLatch(1);
        // The failing download is also held until the latch opens, so it answers after the other 7
        // and more than a second later.
        BackendServer.holdNext("/activity/open/res/allin_sdk_wiki_back.png", late);
        long before = downloads();
        WikiManager.getIns().requestWikiRes(sGame, AllinHostConstant.getINS().getHostWiki(), "pao_game");
        // The other 7 arrive in v1 first.
        settleUntil(() -> files("v1") == 7);
        settle(1500);
        late.countDown();
        // the batch is judged once every download has answered
        settleUntil(() -> logged("WikiManager: delete v1"));
        // All 8 were requested, yet both directories end up empty, and no refresh MD5 is kept for
        // the failed batch.
        assertEquals(8, downloads() - before);
        assertEquals("the batch is deleted, not copied", 0, files("v1") + files("v2"));
        assertEquals("", CacheHelper.getInstance().getFileMd5("mmkv_wiki_refresh_md5_key"));
    }

    /** The game shares; the share activity asked for runs. Returns the "share share" callback. */
    private static JSONObject share(String platform, Map<String, Object> shareData) throws Exception {
        GameActivity.CALLBACKS.clear();
        AllinSDK.invoke("share", "share", map("platform", platform, "shareData", shareData));
        settle(100);
        // Runs the share activity only if one was started; refusals answer without starting one,
        // and answer() then finds their callback.
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
            started();
            settle(100);
        }
        return answer("share share");
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Version code 1, which g_ shows is too old for Xiaohongshu sharing.
        info.setLongVersionCode(1);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void f_qqShareGoesToTheQQApp() throws Exception {
        Map<String, Object> web = map("title", "T", "description", "D", "actionUrl", "https://pao.example/", "image", "https://pao.example/i.png");
        // With the QQ app missing, share gives 30003 and the platform is not supported.
        assertEquals(30003, share("QQ", web).getInt("code"));
        assertFalse(AllinSDK.invokeBool("share", "isSupportSharePlatform", map("platform", "QQ")));

        install("com.tencent.mobileqq");
        // After install, the lowercase key "qq" is accepted by this check.
        assertTrue(AllinSDK.invokeBool("share", "isSupportSharePlatform", map("platform", "qq")));
        AllinSDK.invoke("share", "getSupportPlatformList", map());
        assertEquals("[\"QQ\",\"QQ_ZONE\"]", answer("share getSupportPlatformList").getJSONObject("data").getString("platformList"));

        GameActivity.CALLBACKS.clear();
        AllinSDK.invoke("share", "share", map("platform", "QQ", "shareData", web));
        Activity shareActivity = started().get();
        // The share activity starts the QQ app for a result, with actionUrl as targetUrl; a
        // RESULT_OK reply then gives code 1 with the platform in data.
        Intent toQQ = shadowOf(shareActivity).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq", toQQ.getPackage());
        assertEquals("https://pao.example/", toQQ.getStringExtra("targetUrl"));
        shadowOf(shareActivity).receiveResult(toQQ, Activity.RESULT_OK, new Intent());
        settle(100);
        assertEquals("{\"platform\":\"QQ\"}", answer("share share").getJSONObject("data").toString());
        assertEquals(1, answer("share share").getInt("code"));
    }

    @Test
    public void g_shareChecksItsInputAndTheApps() throws Exception {
        Map<String, Object> pic = map("image", "https://pao.example/i.png");
        // Each of these three requests gives 30002: platform WECHAT, no shareData, and an XHS note
        // without mediaList.
        assertEquals(30002, share("WECHAT", pic).getInt("code"));
        assertEquals("no shareData", 30002, share("QQ", null).getInt("code"));
        assertEquals("no mediaList", 30002, share("XHS", map("title", "t")).getInt("code"));

        Map<String, Object> note = map("mediaList", "[\"https://pao.example/a.png\"]");
        // Neither app is installed, so both give 30003.
        assertEquals(30003, share("WEIBO", pic).getInt("code"));
        assertEquals(30003, share("XHS", note).getInt("code"));
        install("com.xingin.xhs");
        // Installed with version 1, XHS gives 30004 and counts as unsupported.
        assertEquals("version too old", 30004, share("XHS", note).getInt("code"));
        assertFalse(AllinSDK.invokeBool("share", "isSupportSharePlatform", map("platform", "XHS")));
        String traceId = (String) AllinSDK.invoke("share", "getTraceId", map());
        // The trace id begins with the device id followed by "_".
        assertTrue(traceId, traceId.startsWith(DeviceIdManager.getInstance().getDeviceId() + "_"));
    }

    @Test
    public void h_weiboAndXiaohongshuShareThroughTheirApps() throws Exception {
        install("com.sina.weibo");
        GameActivity.CALLBACKS.clear();
        AllinSDK.invoke("share", "share", map("platform", "WEIBO", "shareData",
                map("title", "T", "description", "D", "actionUrl", "https://pao.example/", "image", "/no/such.png")));
        Activity shareActivity = started().get();
        // Polls because the share activity starts the Weibo app only after a delay.
        settleUntil(() -> shadowOf(shareActivity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toWeibo = shadowOf(shareActivity).getNextStartedActivityForResult();
        assertEquals("com.sina.weibo", toWeibo.intent.getPackage());
        assertEquals("https://pao.example/", toWeibo.intent.getStringExtra("_weibo_message_media_url"));
        // A result with _weibo_resp_errcode 0 gives code 1.
        shadowOf(shareActivity).receiveResult(toWeibo.intent, Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 0));
        settle(100);
        assertEquals(1, answer("share share").getInt("code"));

        PackageInfo xhs = new PackageInfo();
        xhs.packageName = "com.xingin.xhs";
        // Version code 7,000,000 passes the version check that version 1 failed in g_.
        xhs.setLongVersionCode(7_000_000L);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(xhs);
        GameActivity.CALLBACKS.clear();
        AllinSDK.invoke("share", "share", map("platform", "XHS", "shareData",
                map("title", "t", "mediaList", "[\"https://pao.example/a.png\"]")));
        settle(100);
        // The Xiaohongshu share is started from the Application, not from a share activity, and
        // the first media URL is sent as EXTRA_STREAM.
        Intent toXhs = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.xingin.xhs", toXhs.getPackage());
        assertEquals("https://pao.example/a.png", toXhs.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(1, answer("share share").getInt("code"));
    }

    /**
     * The share activity's start of the Weibo app for a result, waiting for it (the share activity
     * itself shows as one when an activity started it).
     */
    private static ShadowActivity.IntentForResult toWeibo(Activity share) throws Exception {
        // Waits until the newest for-result start targets the Weibo package; the next line then
        // consumes it.
        settleUntil(() -> shadowOf(share).peekNextStartedActivityForResult() != null
                && "com.sina.weibo".equals(shadowOf(share).peekNextStartedActivityForResult().intent.getPackage()));
        return shadowOf(share).getNextStartedActivityForResult();
    }

    @Test
    public void h_weiboSharesTheTitleAndAFileUrlPicture() throws Exception {
        install("com.sina.weibo");
        AllinSDK.invoke("share", "share", map("platform", "WEIBO", "shareData",
                map("title", "T", "description", "D", "actionUrl", "https://pao.example/", "image", "/no/such.png")));
        Activity webShare = started().get();
        Intent web = toWeibo(webShare).intent;
        // The title is sent as the media title extra.
        assertEquals("T", web.getStringExtra("_weibo_message_media_title"));
        shadowOf(webShare).receiveResult(web, Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 0));
        settle(100);

        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AllinSDK.invoke("share", "share", map("platform", "WEIBO", "shareData", map("image", "file://" + png.getPath())));
        // A local file image is sent to the Weibo app as bytes.
        assertNotNull("the picture is sent", toWeibo(started().get()).intent.getByteArrayExtra("_weibo_message_image"));
    }

    @Test
    public void i_qZoneShareGoesToTheQQApp() throws Exception {
        install("com.tencent.mobileqq");
        GameActivity.CALLBACKS.clear();
        AllinSDK.invoke("share", "share", map("platform", "QQ_ZONE", "shareData",
                map("title", "T", "description", "D", "actionUrl", "https://pao.example/", "image", "https://pao.example/i.png")));
        Activity shareActivity = started().get();
        // The share activity starts the QQ app for a result, using the qzone share URI, and passes
        // the image URL as a one-item list.
        ShadowActivity.IntentForResult toQZone = shadowOf(shareActivity).getNextStartedActivityForResult();
        assertEquals(10104, toQZone.requestCode);
        assertTrue(toQZone.intent.getDataString().startsWith("mqqapi://share/to_qzone"));
        assertEquals("[https://pao.example/i.png]", toQZone.intent.getStringArrayListExtra("imageUrl").toString());
        shadowOf(shareActivity).receiveResult(toQZone.intent, Activity.RESULT_OK, new Intent());
        settle(100);
        assertEquals(1, answer("share share").getInt("code"));
        assertEquals("{\"platform\":\"QQ_ZONE\"}", answer("share share").getJSONObject("data").toString());
    }

    @Test
    public void j_wikiDownloadsAgainAfterAFailedOne() throws Exception {
        // Starts from an empty MD5 cache, with the back image failing once.
        CacheHelper.getInstance().clear();
        BackendServer.failNext("/activity/open/res/allin_sdk_wiki_back.png", 1);
        long before = downloads();
        WikiManager.getIns().requestWikiRes(sGame, AllinHostConstant.getINS().getHostWiki(), "pao_game");
        // the failed batch is dropped before the second request
        assertTrue(settleUntil(() -> logged("WikiManager: delete v1")));
        WikiManager.getIns().requestWikiRes(sGame, AllinHostConstant.getINS().getHostWiki(), "pao_game");
        settleUntil(() -> files("v2") == 8);
        // The second request downloads all 8 again, 8 + 8 = 16 in total, and this time fills v2
        // and records the back image's MD5.
        assertEquals("every resource is fetched again", 16, downloads() - before);
        assertEquals(8, files("v2"));
        assertFalse(CacheHelper.getInstance().getFileMd5("mmkv_wiki_back_md5_key").isEmpty());
    }
}
