/*
 * Exercises, in name order, the SDK's web page container, timeout page, URL building, bridges,
 * toasts and dialogs under Robolectric. Before each test openHost starts the backend and resumes a
 * plain host activity. Robolectric records a started intent but does not start the activity, so
 * each test takes the intent from the shadow application and builds ContainerActivity itself.
 * navigate drives a page by handing a URL to its WebView client. Results come from the shadow
 * WebView's last loaded URL or evaluated javascript, and from mEvents, which the observers fill in
 * call order.
 */
package com.teltatra.sdk.allin.base.allinbase.views;

import static com.teltatra.sdk.allin.core.AllinSDKTest.findText;
import static com.teltatra.sdk.allin.core.AllinSDKTest.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralsatra.pao.server.BackendServer;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.SharedDataManager;
import com.teltatra.sdk.allin.base.allinbase.utils.ToastManager;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.view.AllinCommonDialog;
import com.teltatra.sdk.allin.base.allinbase.views.view.KwaiTextView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebFrameView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebViewActivity;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.AllinWebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.ContainerActivity;
import com.teltatra.sdk.allin.base.allinbase.views.webview.holders.AllinWebViewConfigHolder;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.BridgeObserver;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.ContainerObserver;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.WebViewObserver;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.simple.SimpleTitleBarWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.simple.TitleBarConfig;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The base layer's web pages (container, timeout page, bridges), toasts and dialogs, opened the way
 * the SDK's modules open them, over a host activity.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaseViewsTest {

    /**
     * Already carries a query (x=1), so test c can check that the SDK appends its parameters with
     * & rather than starting a new query.
     */
    private static final String URL = "https://h5.mainland.example/page?x=1";
    private Application mApp;
    private Activity mHost;
    /**
     * Observer callbacks append here in arrival order, and tests compare its toString, such as
     * "[listener, finish, destroy]"; JUnit makes a fresh instance, and so an empty list, for each
     * test.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    @Before
    public void openHost() {
        BackendServer.start();
        mApp = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the host has a decor view that frame views and
        // dialogs can be added to, and a window manager that toasts go through.
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A page navigating to url, as the WebView reports it: true when the SDK took the navigation. */
    private static boolean navigate(WebView view, String url) {
        // Describes a user-tapped, main-frame GET link with no headers that is not a redirect,
        // which is how a page link reaches the client's request-based shouldOverrideUrlLoading.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // True means the SDK handled the URL itself and the WebView will not load it; false lets
        // the WebView load it as usual.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    private static void later(long millis) {
        // Advances the main looper's own clock by millis and runs every post that falls due, with
        // no real sleep; this is how timeouts and toast durations are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of the views the SDK put in windows of their own (the toasts). */
    private List<String> windowTexts() {
        List<String> texts = new ArrayList<>();
        // The window manager lists every view added to it. A view taken off its window has no
        // parent, so only toasts still on screen are counted.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(mHost.getWindowManager())).getViews()) {
            if (view instanceof TextView && view.getParent() != null) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void a_openWebViewShowsThePageInTheContainerAndClosingTellsTheObservers() throws Exception {
        WebViewConfig config = new WebViewConfig().setTitle("Notice").setBackgroundColor(Color.BLUE)
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .setContainerObserver(new ContainerObserver() {
                    @Override public void onFinish() { mEvents.add("finish"); }
                    @Override public void onContainerDestroy() { mEvents.add("destroy"); }
                });
        SimpleTitleBarWebView page = new SimpleTitleBarWebView(mApp, config, new TitleBarConfig().setTitleCloseBtnVisible(true));
        page.getAllinWebView().setCloseContainerListener(() -> mEvents.add("listener"));
        page.getAllinWebView().loadUrl(URL);
        // openWebView does not show the page in the host; it starts ContainerActivity, which the
        // lines below build from the recorded intent.
        AllinWebViewManager.getInstance().openWebView(mHost, page);
        settle(50);

        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        ContainerActivity container = controller.get();
        // The container hosts the same page object that was opened, not a copy, so state set
        // before opening (the close listener, the loaded URL) carries over.
        assertSame(page.getAllinWebView(), container.getAllinWebView());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, container.getRequestedOrientation());
        // The configured background colour goes on the page's parent view inside the container,
        // not on the page itself.
        assertEquals(Color.BLUE, ((ColorDrawable) ((View) page.getParent()).getBackground()).getColor());
        assertTrue((container.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull("the title bar", findText(container.getWindow().getDecorView(), "Notice"));

        // the page closes itself through its bridge
        assertTrue(navigate(page.getAllinWebView().getWebView(), "jsbridge://closeWebView"));
        // The closeWebView bridge only finishes the container. destroy() is needed to run
        // onDestroy, which gives the third event, so the expected order is close listener,
        // onFinish, then onContainerDestroy.
        assertTrue(container.isFinishing());
        controller.destroy();
        // Once destroyed, the page is released: a second container built from the same intent
        // finds nothing to show and finishes at once.
        assertEquals("[listener, finish, destroy]", mEvents.toString());
        // the page is gone: its container cannot open it again
        assertTrue(Robolectric.buildActivity(ContainerActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void a_theContainerPageHearsTheKeyboardOfTheContainerWindow() throws Exception {
        // The host is registered as the game's main activity, so the last step can check that
        // layout changes in the host's window do not reach the page.
        ActivityLifeCycleManager.ins().setMainActivity(mHost);
        SimpleTitleBarWebView page = new SimpleTitleBarWebView(mApp, new WebViewConfig(), new TitleBarConfig());
        AllinWebViewManager.getInstance().openWebView(mHost, page);
        settle(50);
        View decor = Robolectric.buildActivity(ContainerActivity.class, shadowOf(mApp).getNextStartedActivity())
                .setup().get().getWindow().getDecorView();
        WebView web = page.getAllinWebView().getWebView();
        int height = decor.getHeight();
        // the keyboard takes the lower half of the container's window, then goes
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height / 2);
        // With the display at half the decor's height, a global layout on the container's window
        // counts as the keyboard opening.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // the container lays itself out again on its next frames
        later(100);
        // The page is told by evaluated javascript only after the 100 ms of looper time, because
        // the container re-measures on later frames.
        assertEquals("javascript:keyboardVisibility({\"visibility\":true})", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        later(100);
        assertEquals("javascript:keyboardVisibility({\"visibility\":false})", shadowOf(web).getLastEvaluatedJavascript());
        // the game's window is not the page's
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height / 2);
        // The same shrink reported by the host's window leaves the page's last message at false.
        mHost.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        later(100);
        assertEquals("javascript:keyboardVisibility({\"visibility\":false})", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void b_aPageThatTimesOutShowsTheTimeoutPageWhoseReloadBridgeReloads() throws Exception {
        SimpleTitleBarWebView page = new SimpleTitleBarWebView(mApp,
                new WebViewConfig().setTitle("Shop").setTimeoutMillis(3000), new TitleBarConfig());
        AllinWebView web = page.getAllinWebView();
        web.addWebViewObserver(new WebViewObserver() {
            @Override public void onTimeout(int errorCode, String errorMsg) { mEvents.add("timeout " + errorCode); }
            @Override public void onReload() { mEvents.add("reload"); }
        });
        web.loadUrl(URL);
        later(3100);
        assertTrue(web.isTimeout());
        assertNull("the title is cleared", findText(page, "Shop"));
        // The timeout page is a second WebView that the AllinWebView adds after its own page view,
        // at child index 1.
        WebView timeoutPage = (WebView) web.getChildAt(1);
        String timeoutUrl = shadowOf(timeoutPage).getLastLoadedUrl();
        assertTrue(timeoutUrl, timeoutUrl.startsWith("file:///android_asset/web/page_timeout.html?"));
        try (InputStream in = mApp.getAssets().open("web/page_timeout.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("jsbridge://reload"));
        }

        assertTrue(navigate(timeoutPage, "jsbridge://reload"));
        later(200);
        assertFalse(web.isTimeout());
        // The observer hears exactly one timeout, then the reload that clears isTimeout.
        assertEquals("[timeout -8, reload]", mEvents.toString());

        // with the timeout off the page just waits
        AllinWebView patient = new SimpleTitleBarWebView(mApp, new WebViewConfig().setTimeoutEnable(false)
                .setTimeoutMillis(1000), new TitleBarConfig()).getAllinWebView();
        // setTimeoutEnable(false) overrides the 1000 ms timeout: after 1500 ms the page is still
        // not timed out.
        patient.loadUrl(URL);
        later(1500);
        assertFalse(patient.isTimeout());
    }

    @Test
    public void c_loadUrlAddsTheSdkQueryParametersAndCookies() {
        AllinWebView web = new AllinWebView(mApp);
        // Cookies given before loadUrl are written for the URL's host, and loadUrl adds the
        // sparknexaGameBridge cookie beside them.
        web.addCookie(Collections.singletonMap("game_token", "t1"));
        web.loadUrl(URL);
        String loaded = shadowOf(web.getWebView()).getLastLoadedUrl();
        // The language and theme values depend on the device, so only their shape (\w+) is
        // matched, after the existing x=1.
        assertTrue(loaded, loaded.matches("https://h5\\.mainland\\.example/page\\?x=1&allin_sdk_language=\\w+&allin_sdk_theme=\\w+"));
        String cookie = CookieManager.getInstance().getCookie(URL);
        assertTrue(cookie, cookie.contains("game_token=t1") && cookie.contains("sparknexaGameBridge=true"));

        // staging and prt builds carry the lane id
        SharedDataManager.getInstance().putData("allin_sdk_env", "staging");
        // With the staging environment flag set, the stored lane id is added as laneId; its space
        // is form-encoded as + in the expected URL.
        MMKVUtils.saveString("allin_sdk_game_config", "allin_sdk_lane_id", "lane 7");
        // The expected URL carries only laneId, so this overload with false leaves out the
        // language and theme parameters.
        web.loadUrl("https://h5.mainland.example/raw", false);
        assertEquals("https://h5.mainland.example/raw?laneId=lane+7", shadowOf(web.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void d_bridgesAnswerThePage() throws Exception {
        // onJsBridgeCalled is also called for bridge schemes; keeping only http(s) schemes records
        // just the plain web link at the end.
        BridgeObserver observer = new BridgeObserver() {
            @Override public void onJsBridgeCalled(String scheme, String funName) {
                if (scheme.startsWith("http")) mEvents.add(scheme + " " + funName);
            }
            @Override public void onJsToGameCalled(AllinWebView web, String funName, String callback, JSONObject params) {
                mEvents.add(funName + " " + callback + " " + params);
            }
        };
        AllinWebViewManager.getInstance().registerBridgeObserver(observer);
        SimpleTitleBarWebView page = new SimpleTitleBarWebView(mHost, new WebViewConfig(), new TitleBarConfig());
        // Unregistered right after the page is built, yet the jstogame call below still reaches
        // it, so a page keeps the observers registered when it was built.
        AllinWebViewManager.getInstance().unregisterBridgeObserver(observer);
        WebView view = page.getAllinWebView().getWebView();

        assertTrue(navigate(view, "jsbridge://getBaseInfo?callback=onInfo"));
        // The bridge answers by evaluating the named callback on a later main-thread post, hence
        // the settle before reading it.
        settle(50);
        String js = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:onInfo({") && js.endsWith("})"));
        // Query parameters other than callback become the JSON params, here {"item":"sword"}.
        assertTrue(navigate(view, "jstogame://buy?callback=done&item=sword"));
        assertEquals("[buy done {\"item\":\"sword\"}]", mEvents.toString());
        assertTrue(navigate(view, "com.kwai.game.sdk://setTitle?name=Bag"));
        assertNotNull(findText(page, "Bag"));
        assertTrue(navigate(view, "jsbridge://showToast?message=Hello"));
        settle(50);
        // The toast appears in its own window, not in the page's view tree.
        assertTrue(windowTexts().toString(), windowTexts().contains("Hello"));
        // Lets the 2.5 s toast run out before the following navigations.
        later(2600);

        // web links load in the page, seen once; other schemes are blocked
        assertFalse(navigate(view, "https://h5.mainland.example/next"));
        // The https link returned false, so the WebView loads it, and the observer saw it once as
        // its scheme and host.
        assertEquals("[buy done {\"item\":\"sword\"}, https h5.mainland.example]", mEvents.toString());
        // An unknown scheme returns true: it is consumed and nothing is loaded.
        assertTrue(navigate(view, "weixin://pay"));
    }

    @Test
    public void e_deprecatedWebActivityAndFrameViewShowThePageWithTheirTitleBar() {
        AllinWebViewConfig config = new AllinWebViewConfig.Builder().setUrl(URL).setTitleStr("Help")
                .setFixedTitleBarEnabled(true).build();
        Intent intent = new Intent(mApp, AllinWebViewActivity.class)
                .putExtra(AllinWebViewActivity.CONFIG_ID_KEY, AllinWebViewConfigHolder.getInstance().save(config));
        AllinWebViewActivity activity = Robolectric.buildActivity(AllinWebViewActivity.class, intent).setup().get();
        assertNotNull(findText(activity.getWindow().getDecorView(), "Help"));
        assertTrue(shadowOf(activity.getAllinWebView().getWebView()).getLastLoadedUrl().startsWith(URL));

        Bundle params = new Bundle();
        params.putString(AllinWebFrameView.CONFIG_ID_KEY, AllinWebViewConfigHolder.getInstance().save(config));
        // The same stored config shown as a frame view inside the host puts its title bar in the
        // host's own decor view.
        KwaiFrameViewManager.getInstance().add(mHost, new AllinWebFrameView(params));
        assertNotNull(findText(mHost.getWindow().getDecorView(), "Help"));
    }

    @Test
    public void f_toastsDialogsAndTheBundledFont() {
        ToastManager.showToast(mHost, "Saved");
        ToastManager.showFullToast(mHost, "Full");
        ToastManager.showWelComeToast(mHost, "Welcome");
        TextView custom = new TextView(mHost);
        custom.setText("Custom");
        ToastManager.showCustomizeToast(mHost, custom);
        later(50);
        // Toasts queue and show one at a time; the checks at 50, 2550, 6550, 9050 and 11550 ms of
        // looper time find Saved, Full, Welcome, Custom, then none.
        assertEquals("one toast at a time", Collections.singletonList("Saved"), windowTexts());
        later(2500);
        assertEquals(Collections.singletonList("Full"), windowTexts());
        later(4000);
        assertEquals(Collections.singletonList("Welcome"), windowTexts());
        later(2500);
        assertEquals(Collections.singletonList("Custom"), windowTexts());
        later(2500);
        assertTrue(windowTexts().isEmpty());

        AllinCommonDialog dialog = new AllinCommonDialog.Builder().setTitle("Tip").setMessage("Leave?")
                .setPositiveButton("OK", d -> { mEvents.add("ok"); d.finish(); })
                .setNegativeButton("Cancel", d -> mEvents.add("cancel")).create();
        KwaiFrameViewManager.getInstance().add(mHost, dialog);
        View decor = mHost.getWindow().getDecorView();
        assertTrue(findText(decor, "Tip") != null && findText(decor, "Leave?") != null);
        // Back on a cancelable dialog runs the negative button, which does not finish the dialog,
        // so OK can still be clicked; OK's finish removes it.
        assertTrue("back goes to the negative button", KwaiFrameViewManager.getInstance().handleBackPressed());
        findText(decor, "OK").performClick();
        assertEquals("[cancel, ok]", mEvents.toString());
        assertNull(findText(decor, "Tip"));

        AllinCommonDialog sticky = new AllinCommonDialog.Builder().setMessage("Wait").setCancelable(false)
                .setOnBackPressedListener(d -> mEvents.add("back")).create();
        KwaiFrameViewManager.getInstance().add(mHost, sticky);
        // Back on a non-cancelable dialog is still reported as handled, but no button runs and the
        // dialog stays until finish() is called.
        assertTrue(KwaiFrameViewManager.getInstance().handleBackPressed());
        assertEquals("a dialog that cannot be cancelled stays", "[cancel, ok]", mEvents.toString());
        sticky.finish();
        assertNull(findText(decor, "Wait"));

        // KwaiTextView sets the bundled font instead of the default typeface.
        assertNotSame(Typeface.DEFAULT, new KwaiTextView(mHost).getTypeface());
    }

    @Test
    public void g_bridgesOfThePageContainer() throws Exception {
        List<String> reports = new CopyOnWriteArrayList<>();
        // Both report overloads log "event params", so either route a bridge takes shows up in
        // reports.
        Reporter.setReporter(new Reporter.IReporter() {
            public void report(int type, String event, Map<String, Object> params) { reports.add(event + " " + params); }
            public void report(String sdkId, String event, Map<String, Object> params) { reports.add(event + " " + params); }
        });
        SimpleTitleBarWebView page = new SimpleTitleBarWebView(mHost, new WebViewConfig(), new TitleBarConfig().setTitleCloseBtnVisible(true));
        page.getAllinWebView().loadUrl(URL);
        AllinWebViewManager.getInstance().openWebView(mHost, page);
        settle(50);
        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        WebView view = page.getAllinWebView().getWebView();

        assertTrue(navigate(view, "jsbridge://getDefaultHeaders?callback=onHeaders"));
        settle(50);
        String js = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:onHeaders({") && js.contains("\"app-id\":\"pao_game\""));
        assertTrue(navigate(view, "jsbridge://screenSafeArea?callback=onArea"));
        settle(50);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript(),
                shadowOf(view).getLastEvaluatedJavascript().startsWith("javascript:onArea({\"safeAreaInsets\":{"));
        // actionParams is URL-encoded JSON; the report carries actionName as the event and the
        // parsed params, so n=1 appears in the map's text.
        assertTrue(navigate(view, "jsbridge://reportAction?actionName=h5_tap&actionParams=" + Uri.encode("{\"n\":1}")));
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).startsWith("h5_tap {") && reports.get(0).contains("n=1"));

        // The close button is looked up by resource name, since the SDK resolves its ids at run
        // time.
        View close = page.findViewById(ResUtil.getId(mApp, "iv_title_bar_close"));
        assertTrue(navigate(view, "jsbridge://toggleCloseBtn?hide=true"));
        assertEquals(View.GONE, close.getVisibility());
        assertTrue(navigate(view, "jsbridge://toggleCloseBtn?hide=false"));
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue(navigate(view, "jsbridge://setScreenOrientation?orientation=1"));
        // orientation=1 gives SCREEN_ORIENTATION_PORTRAIT on the container the page sits in.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, container.getRequestedOrientation());

        assertTrue(navigate(view, "jsbridge://forwardToSettings"));
        Intent settings = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens on this application's own details page, addressed by its
        // package URI.
        assertEquals("package:com.ralsatra.pao", settings.getDataString());
        // an http(s) link opens in a new page of the SDK's; other schemes are not opened
        assertTrue(navigate(view, "jsbridge://openBrowser?url=" + Uri.encode("weixin://pay")));
        assertTrue(navigate(view, "jsbridge://openBrowser?url=" + Uri.encode("https://h5.mainland.example/help")));
        settle(50);
        Intent browser = shadowOf(mApp).getNextStartedActivity();
        // Both openBrowser calls returned true, but only the https one started an activity; the
        // weixin one started nothing.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // The help link opens in a new ContainerActivity of its own, which loads the link's URL.
        ContainerActivity help = Robolectric.buildActivity(ContainerActivity.class, browser).setup().get();
        assertTrue(shadowOf(help.getAllinWebView().getWebView()).getLastLoadedUrl().startsWith("https://h5.mainland.example/help"));
    }
}
