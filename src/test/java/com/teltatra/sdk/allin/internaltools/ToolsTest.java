/*
 * Drives the commonComp tools functions, a web view bridge observer and the screenshot listener
 * through AllinSDK.invoke the way the game does, and checks what the game receives back. Before
 * each test the backend server is started and startGame brings the game activity up in the fresh
 * application Robolectric builds for each method. call clears GameActivity.CALLBACKS and the
 * queued started activities before invoking, so answer, code and data only look at callbacks that
 * arrive after that call; answer waits for a matching line and parses the JSON after its "module
 * func " prefix. The tests run in name order in one JVM, so a test may depend on SDK state left by
 * an earlier one, as n_ does with the monitoring started in i_.
 */
package com.teltatra.sdk.allin.internaltools;

import static com.teltatra.sdk.allin.core.AllinSDKTest.settle;
import static com.teltatra.sdk.allin.core.AllinSDKTest.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.ralsatra.pao.game.Device;
import com.ralsatra.pao.game.GameActivity;
import com.ralsatra.pao.server.BackendServer;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.BridgeObserver;
import com.teltatra.sdk.allin.core.AllinSDK;
import com.teltatra.sdk.allin.core.AllinSDKTest;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.internaltools.screenshot.ScreenShotListenManager;
import com.teltatra.sdk.allin.plugin.permission.internal.PermissionActivity;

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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The tools functions of the commonComp module as the game calls them, against the stand-in
 * backend. The methods run in name order on one app run.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolsTest {

    /**
     * Download address given to the scheme list in c_; the test expects the link of the app that
     * is not installed to start an intent whose data string is exactly this value.
     */
    private static final String APK_URL = "https://h5.mainland.example/kwai.apk";

    /**
     * Static so it outlives the new application of each test method: the agreement prompt is
     * clicked and the init callback awaited only in the first startGame.
     */
    private static boolean sAgreed;

    @Before
    public void startGameActivity() throws Exception {
        // The server starts before the game so the requests the game makes while starting can
        // reach it.
        BackendServer.start();
        startGame();
    }

    /**
     * Robolectric gives each method a new application: the game's activity starts again in it and
     * the SDK's activity tracking follows it. The SDK inits once, after the privacy agreement.
     */
    public static Activity startGame() throws Exception {
        // Registered on this method's application before the game activity starts, so the tracker
        // sees that activity's lifecycle from its first event.
        ActivityLifeCycleManager.ins().register(RuntimeEnvironment.getApplication());
        Activity game = AllinSDKTest.startGame();
        if (!sAgreed) {
            // First run only: waits for the view showing this text on the game screen and clicks
            // it; answer with an empty part then accepts any "platform init" callback and throws
            // AssertionError if none arrives.
            AllinSDKTest.waitForText(game, "同意").performClick();
            sAgreed = true;
            // the SDK inits once the player agrees
            answer("platform init", "");
        }
        // Lets queued startup work run so each test begins from a settled game screen.
        settle(300);
        return game;
    }

    /**
     * Pairs an even-length argument list into a map: params("a", 1, "b", 2) gives {a=1, b=2}. A
     * key that is not a String throws ClassCastException, an odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
     */
    public static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Calls the module as the game does; forgets earlier callbacks and started activities. */
    public static Object call(String module, String func, Object... keyValues) throws InterruptedException {
        // Clearing first is what lets answer see only callbacks of this call; a callback from an
        // earlier call that arrives after this point is still collected.
        GameActivity.CALLBACKS.clear();
        // Drops queued intents so started() and startedActivity() return one launched by this
        // call, or null when nothing was launched.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The synchronous return value goes back unchanged; the settle after it gives asynchronous
        // callbacks and started activities time to arrive before the caller looks.
        Object result = AllinSDK.invoke(module, func, params(keyValues));
        settle(100);
        return result;
    }

    /** The first callback "{module func}" that holds {@code part}, waiting for it. */
    public static JSONObject answer(String moduleFunc, String part) throws Exception {
        // One-element array so the lambda can store the line it matched.
        String[] found = {null};
        // Matches the prefix plus a space, so "commonComp startDownload" does not also match a
        // longer function name, and takes the first line that contains part.
        settleUntil(() -> (found[0] = GameActivity.CALLBACKS.stream()
                .filter(line -> line.startsWith(moduleFunc + " ") && line.contains(part)).findFirst().orElse(null)) != null);
        // Turns a wait that ends without a match into an AssertionError listing every callback
        // collected.
        if (found[0] == null) {
            throw new AssertionError("no callback " + moduleFunc + " in " + GameActivity.CALLBACKS);
        }
        // Cuts the prefix and its space: for the line commonComp getX {"code":1} it parses
        // {"code":1}; a remainder that is not a JSON object throws JSONException.
        return new JSONObject(found[0].substring(moduleFunc.length() + 1));
    }

    /** Calls commonComp's {@code func} and gives the code of its callback. */
    private static int code(String func, Object... keyValues) throws Exception {
        // Any callback of that function counts; getInt throws JSONException when the answer has no
        // code.
        call("commonComp", func, keyValues);
        return answer("commonComp " + func, "").getInt("code");
    }

    /**
     * Makes no call of its own: it reads the data object of the callback left by the latest call,
     * so it is used right after call or code.
     */
    private static JSONObject data(String func) throws Exception {
        return answer("commonComp " + func, "").getJSONObject("data");
    }

    /** The activity intent started last. */
    private static Intent started() {
        // Removes and returns the oldest queued intent, null when none was started since the last
        // call, which k_ relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Builds the activity the SDK started last, its window's surfaces created; destroy it when done. */
    public static ActivityController<? extends Activity> startedActivity() throws Exception {
        // Consumes the queued intent, so a later started() in the same test returns the intent
        // after it; the intent must name a component, or getComponent is null and this throws
        // NullPointerException.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        Device.createSurfaces(controller.get());
        settle(200);
        return controller;
    }

    @Test
    public void a_loadAndInitCheckTheUpgrade() throws Exception {
        // No call is made here: the upgrade check answered during the SDK's init, with code 1 and
        // no upgrade offered.
        assertEquals(1, answer("commonComp onAppUpgradeListener", "").getInt("code"));
        assertFalse(data("onAppUpgradeListener").getBoolean("isUpgrade"));
    }

    @Test
    public void b_infoGetters() throws Exception {
        // Each of these getters returns its value from invoke itself with no callback; memory only
        // has to be positive and the resolution of the form widthxheight, such as 1080x2400.
        assertEquals("pao_game", call("commonComp", "getAppId"));
        assertEquals("xiaomi", call("commonComp", "getChannel"));
        assertEquals(AllinSystemUtils.getDeviceID(), call("commonComp", "getDeviceId"));
        assertEquals("Android Phone", call("commonComp", "getDeviceType"));
        assertEquals(Build.VERSION.RELEASE, call("commonComp", "getSystemVersion"));
        assertEquals(false, call("commonComp", "isRoot"));
        assertEquals(1, call("commonComp", "getPlatformId"));
        assertTrue((Long) call("commonComp", "getAppMemory") > 0);
        assertTrue(((String) call("commonComp", "getScreenResolution")).matches("\\d+x\\d+"));
    }

    @Test
    public void c_schemeListSendsUninstalledAppsToTheirApk() throws Exception {
        // A nested map from scheme to download address is accepted with code 1, while the plain
        // string given below is refused with 20045.
        assertEquals(1, code("initSchemeList", "kwai", params("kwai", APK_URL)));
        // a page in a web view follows a kwai:// link; the app is not installed
        for (BridgeObserver observer : AllinWebViewManager.getInstance().getBridgeObserverSet()) {
            observer.onJsBridgeCalled("kwai", "open");
        }
        settle(100);
        assertEquals(APK_URL, started().getDataString());
        assertEquals(20045, code("initSchemeList", "bad", "x"));
    }

    @Test
    public void d_permissions() throws Exception {
        // The camera is not granted in the fresh application; the request then runs through a
        // separate permission activity built by startedActivity.
        call("commonComp", "isPermissionGranted", "permission", Manifest.permission.CAMERA);
        assertFalse(data("isPermissionGranted").getBoolean("granted"));

        call("commonComp", "requestPermission", "permissions", Collections.singletonList(Manifest.permission.CAMERA));
        ActivityController<? extends Activity> permission = startedActivity();
        // The grant is recorded on the application before the result is delivered, so a check of
        // the system state after the result sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Reuses the request code and permissions the activity actually asked with, so the
        // delivered result answers its own request.
        ShadowActivity.PermissionsRequest request = shadowOf(permission.get()).getLastRequestedPermission();
        permission.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, answer("commonComp requestPermission", "").getInt("code"));
        assertTrue(data("requestPermission").getBoolean("granted"));
        permission.pause().stop().destroy();

        // a request the system interrupts (empty answer) is denied, but the player never refused it
        call("commonComp", "requestPermission", "permissions", Collections.singletonList(Manifest.permission.READ_PHONE_STATE));
        permission = startedActivity();
        // Empty permission and result arrays are what the activity receives when the system
        // interrupts the request.
        permission.get().onRequestPermissionsResult(PermissionActivity.REQUEST_CODE_PERMISSIONS, new String[0], new int[0]);
        assertFalse(data("requestPermission").getBoolean("granted"));
        assertFalse("not denied for good", data("requestPermission").getBoolean("permanentDenied"));
        permission.pause().stop().destroy();

        // The camera grant made above still holds, since grants stay on the application for the
        // rest of the test.
        call("commonComp", "isPermissionGranted", "permission", Manifest.permission.CAMERA);
        assertTrue(data("isPermissionGranted").getBoolean("granted"));
        assertEquals(1, code("forwardToSettings"));
        assertEquals("no permission asked for", 20073, code("requestPermission"));
    }

    @Test
    public void e_appLanguage() throws Exception {
        // Only zh is accepted here; en is refused with 20061 and the non-string value 5 with
        // 20060, while getAppLanguage reads back the value last set.
        assertEquals(1, code("setAppLanguage", "language", "zh"));
        assertEquals("zh", call("commonComp", "getAppLanguage"));
        assertEquals(20061, code("setAppLanguage", "language", "en"));
        assertEquals(20060, code("setAppLanguage", "language", 5));
    }

    @Test
    public void f_storeBrowserAndInstaller() throws Exception {
        assertEquals("no store page for the xiaomi channel", 20108, code("jumpAppstoreDetailUrl"));

        // Returns true synchronously and starts a view intent whose data is the given address.
        assertEquals(true, call("commonComp", "openSystemBrowser", "url", "https://h5.mainland.example/"));
        assertEquals("https://h5.mainland.example/", started().getDataString());

        // Only the existence of the file matters, not its bytes; the installer intent must carry
        // the package archive MIME type and grant read access to its URI.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "game.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        call("commonComp", "installApk", "apkFilePath", apk.getAbsolutePath());
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void g_albumAndPhotos() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        Files.write(picture.toPath(), new byte[]{9, 9, 9});
        // A three-byte file is enough for the album save to answer code 1.
        assertEquals(1, code("saveImageToAlbum", "filePath", picture.getAbsolutePath()));

        // The chooser activity is built first and then launches the system picker, whose intent
        // started() returns next and which is answered with the picture's file URI.
        call("commonComp", "choosePhotos", "maxCount", 2);
        ActivityController<? extends Activity> chooser = startedActivity();
        Intent pick = started();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        shadowOf(chooser.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(1, answer("commonComp choosePhotos", "").getInt("code"));
        // The returned path only has to name a file that exists on disk.
        assertTrue(new File(data("choosePhotos").getJSONArray("filePaths").getString(0)).isFile());
        chooser.pause().stop().destroy();

        // A missing file fails with 20042; below, a cancelled pick with no result data fails with
        // 20050.
        assertEquals(20042, code("saveImageToAlbum", "filePath", "/nonexistent.png"));
        call("commonComp", "choosePhotos");
        chooser = startedActivity();
        // started() returns the picker that the new chooser launched, since startedActivity
        // already consumed the chooser's own intent.
        shadowOf(chooser.get()).receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertEquals(20050, answer("commonComp choosePhotos", "").getInt("code"));
        chooser.pause().stop().destroy();
    }

    @Test
    public void h_screenShotListener() throws Exception {
        // Every query to the gallery gets this one row; date_added is the current time in seconds,
        // the unit the media store uses for it.
        Gallery.newest = new MatrixCursor(new String[]{"_id", "_data", "_display_name", "date_added"});
        Gallery.newest.addRow(new Object[]{7L, "/sdcard/Pictures/Screenshots/Screenshot_1.png", "Screenshot_1.png",
                System.currentTimeMillis() / 1000});
        // Registered under the media store authority, so queries on the images URI reach Gallery.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        call("commonComp", "startScreenShotListener");
        // Notifies a change on the external images URI, as the media store does when a picture is
        // added.
        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        assertEquals(1, answer("commonComp onScreenShotListener", "").getInt("code"));
        // the system tells the activity on top about the same screenshot (Android 14+): reported once
        ((Activity.ScreenCaptureCallback) captureCallback()).onScreenCaptured();
        settle(300);
        // Counts every screenshot callback rather than the first match answer would give, so a
        // second report of the same screenshot fails the test.
        assertEquals(1, GameActivity.CALLBACKS.stream()
                .filter(line -> line.startsWith("commonComp onScreenShotListener ")).count());
        // Stops the listener so later changes to the images URI raise no more callbacks.
        call("commonComp", "stopScreenShotListener");
    }

    @Test
    public void i_pingNetworkCardsAndDownload() throws Exception {
        // pingSync returns a JSON string synchronously; two pings to the loopback address must
        // both be received.
        JSONObject ping = new JSONObject((String) call("commonComp", "pingSync", "domain", "127.0.0.1", "pingTime", 2));
        assertEquals(2, ping.getInt("received"));
        // Reading before monitoring fails with 20605; once monitoring starts, the state becomes
        // readable, as n_ checks.
        assertEquals("before monitoring", 20605, code("readNetworkCardState"));
        assertEquals(1, code("monitorNetworkCardState"));

        String url = "https://api.mainland.example/app/upgrade/version?app_id=pao_game";
        call("commonComp", "startDownload", "url", url);
        // Waits for the line containing completed, passing over other startDownload callbacks with
        // the same prefix; its data must name a file that exists.
        JSONObject done = answer("commonComp startDownload", "completed").getJSONObject("data");
        assertTrue(new File(done.getString("filePath")).isFile());

        // The .invalid top-level domain is reserved and never resolves, so the asynchronous ping
        // fails with 20052; binding with a negative descriptor fails with 20606.
        assertEquals(20052, code("pingAsync", "domain", "no-such-host.invalid"));
        assertEquals(20606, code("bindNetworkCard", "type", "wifi", "fd", -3));
        // A mismatched md5 fails the finished download with 20055; the callback is found by the
        // text md5 in its line.
        call("commonComp", "startDownload", "url", url, "md5", "00");
        assertEquals(20055, answer("commonComp startDownload", "md5").getInt("code"));
    }

    @Test
    public void j_appIcons() throws Exception {
        call("commonComp", "getSupportedAppIcons");
        // The supported icons come back as a JSON array in exactly this order.
        assertEquals("[\"default\",\"festival\"]", data("getSupportedAppIcons").getJSONArray("appIcons").toString());
        assertEquals(1, code("switchAppIcon", "iconName", "festival"));
        assertEquals("festival", call("commonComp", "getCurrentAppIcon"));
        // An icon name outside the supported list is refused with 20057.
        assertEquals(20057, code("switchAppIcon", "iconName", "nope"));
    }

    /** The gallery, holding the picture a test puts there. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric, not the test, creates the provider; h_ fills it before the
         * provider is built, and query returns this same cursor for every URI, projection and
         * selection.
         */
        static MatrixCursor newest;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return newest; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void k_appStoreIsNotTheXiaomiChannels() throws Exception {
        // On this channel openAppStore returns false and starts no activity, so started() is null.
        assertEquals(false, call("commonComp", "openAppStore"));
        assertNull(started());
    }

    @Test
    public void l_cancelDownloadStopsTheDownload() throws Exception {
        // Invoked directly rather than through call, so no settling runs before the cancel and the
        // download is still under way when call clears the callbacks and cancels.
        AllinSDK.invoke("commonComp", "startDownload", params("url", "https://api.mainland.example/app/upgrade/version?app_id=pao_game"));
        call("commonComp", "cancelDownload");
        // The cancel is reported on the startDownload callback with code 20056, found by that text
        // in the line.
        assertEquals(20056, answer("commonComp startDownload", "20056").getInt("code"));
        // Further settling with no completed line shows the transfer really stopped after the
        // cancel.
        settle(500);
        assertFalse(GameActivity.CALLBACKS.toString().contains("completed"));
    }

    @Test
    public void m_aDownloadFromAnUnusableUrlFailsAndTheNextOneRuns() throws Exception {
        // a port out of range: the downloader cannot even build the request
        call("commonComp", "startDownload", "url", "https://h5.mainland.example:70000/kwai.apk");
        // The bad port fails with 20054; the next download on a good address must still complete
        // with code 1, so a failed start leaves the downloader usable.
        assertEquals(20054, answer("commonComp startDownload", "20054").getInt("code"));
        call("commonComp", "startDownload", "url", "https://api.mainland.example/app/upgrade/version?app_id=pao_game");
        assertEquals(1, answer("commonComp startDownload", "completed").getInt("code"));
    }

    /** The screen capture callback the listener registered on the activity on top. */
    private static Object captureCallback() throws Exception {
        // Reads the manager's mCaptureCallback field by reflection; setAccessible lets the test
        // read it whatever its access modifier.
        Field field = ScreenShotListenManager.class.getDeclaredField("mCaptureCallback");
        field.setAccessible(true);
        Object[] callback = {null};
        settleUntil(() -> {
            try {
                // Each poll calls ScreenShotListenManager.newInstance() again and reads the field
                // of the instance it returns, until the field is non-null.
                return (callback[0] = field.get(ScreenShotListenManager.newInstance())) != null;
            } catch (IllegalAccessException e) {
                // Rethrown unchecked because the lambda cannot throw the checked exception.
                throw new AssertionError(e);
            }
        });
        if (callback[0] == null) {
            throw new AssertionError("no screen capture callback registered");
        }
        return callback[0];
    }

    @Test
    public void n_monitorNetworkCardStateStartsForAnyEnableButFalse() throws Exception {
        // enable false stops monitoring, so reading fails with 20605 again; any other value, even
        // the integer 1, starts it and reading then answers 1.
        assertEquals(1, code("monitorNetworkCardState", "enable", false));
        assertEquals("stopped", 20605, code("readNetworkCardState"));
        assertEquals(1, code("monitorNetworkCardState", "enable", 1));
        assertEquals(1, code("readNetworkCardState"));
    }
}
