/*
 * Checks the in-app upgrade dialogs, the game web views and the qrcode module through the call and
 * answer helpers of ToolsTest, with releases published on the backend server through
 * BackendUpgrade. Each test starts the server and the game through ToolsTest.startGame and keeps
 * the game activity in sGame for resource ids and its view tree. Upgrade tests publish a release,
 * call startUpgrade, read the onAppUpgradeListener answer, then press dialog views found by their
 * text and check the completed flag in AllinDataManager. QR tests generate codes as base64 images
 * and decode them back, or show a picture to the scanner activity built by startedActivity. The
 * tests run in name order, so the upgrade flag and published release left by one test are seen by
 * the next.
 */
package com.teltatra.sdk.allin.internaltools.upgrade;

import static com.teltatra.sdk.allin.core.AllinSDKTest.findText;
import static com.teltatra.sdk.allin.core.AllinSDKTest.settle;
import static com.teltatra.sdk.allin.core.AllinSDKTest.settleUntil;
import static com.teltatra.sdk.allin.internaltools.ToolsTest.answer;
import static com.teltatra.sdk.allin.internaltools.ToolsTest.call;
import static com.teltatra.sdk.allin.internaltools.ToolsTest.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralsatra.pao.game.Device;
import com.ralsatra.pao.game.GameActivity;
import com.ralsatra.pao.server.BackendServer;
import com.ralsatra.pao.server.BackendUpgrade;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.internaltools.ToolsTest;
import com.teltatra.sdk.allin.plugin.qrcode.allin.QrCodeScanActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/**
 * The in-app upgrade against the stand-in version server, the game web views of the tools
 * module and the QR code module, as the game calls them. The methods run in name order on one
 * app run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decode as on a device
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = Device.OpenCamera.class)
public class UpgradeQrTest {

    /**
     * The game's own package; releases published for it are offered, while d_ shows that a release
     * for another package is refused with 20046.
     */
    private static final String PACKAGE = "com.ralsatra.pao";

    /**
     * Set again before every test, since Robolectric gives each method a new game activity.
     */
    private static Activity sGame;

    @Rule
    public TemporaryFolder mPictures = new TemporaryFolder();

    @Before
    public void startGameActivity() throws Exception {
        BackendServer.start();
        sGame = ToolsTest.startGame();
    }

    private static JSONObject upgradeAnswer() throws Exception {
        // Throws AssertionError if no upgrade answer arrives, and JSONException if it has no data
        // object.
        return answer("commonComp onAppUpgradeListener", "").getJSONObject("data");
    }

    /** The view of the newest dialog, waiting for the one showing {@code text}. */
    private static View dialogWith(String text) throws Exception {
        View[] view = {null};
        settleUntil(() -> {
            // Only the latest dialog is examined: the wait ends once it is showing and its decor
            // view holds a view with the text, so a dialog covered by a newer one never matches.
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && (view[0] = findText(dialog.getWindow().getDecorView(), text)) != null;
        });
        if (view[0] == null) {
            throw new AssertionError("no dialog with " + text);
        }
        return view[0];
    }

    /** The next activity started, waiting for it. */
    private static Intent nextStarted() throws InterruptedException {
        Intent[] next = {null};
        // Each poll removes a started intent, so intents queued earlier in the test are taken
        // first; the first non-null one ends the wait, and null comes back if none arrived.
        settleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static View closeButton() {
        // Takes the latest dialog without waiting, so it is called after dialogWith; findViewById
        // gives null when the layout has no close_btn.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(ResUtil.getId(dialog.getContext(), "close_btn"));
    }

    /** The camera permission granted, scanQRCode's scanner with its window up. */
    private static ActivityController<? extends Activity> scanner() throws Exception {
        // The camera is granted before asking, so scanQRCode opens the scanner directly instead of
        // the camera dialog g_ sees.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call("qrcode", "scanQRCode");
        return startedActivity();
    }

    /**
     * Depth-first search that returns the first WebView met, the view itself before its children
     * in index order; a view that is not a group ends the loop at once and gives null.
     */
    private static WebView webViewIn(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void a_upgradeOfferedDownloadedAndInstalled() throws Exception {
        // Publishes version 2 for the game's package as an optional release.
        BackendUpgrade.publishRelease(PACKAGE, 2, "2.0", false);
        call("commonComp", "startUpgrade");
        JSONObject offer = upgradeAnswer();
        assertTrue(offer.getBoolean("isUpgrade"));
        assertEquals(2, offer.getInt("version"));

        // Tapping download leads to a dialog offering install; tapping that starts the installer
        // intent.
        dialogWith("去下载").performClick();
        dialogWith("去安装").performClick();
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Starting the installer alone does not set the completed flag.
        assertFalse("the upgrade is still under way", AllinDataManager.getInstance().getUpgradeCompletedStatus());
    }

    @Test
    public void b_closingAnOptionalOfferEndsTheFlowAForcedOneHasNoClose() throws Exception {
        BackendUpgrade.publishRelease(PACKAGE, 3, "3.0", false);
        call("commonComp", "startUpgrade");
        assertFalse(upgradeAnswer().getBoolean("force"));
        dialogWith("去下载");
        // Closing an optional offer hides the dialog and sets the completed flag.
        closeButton().performClick();
        settle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AllinDataManager.getInstance().getUpgradeCompletedStatus());

        BackendUpgrade.publishRelease(PACKAGE, 4, "4.0", true);
        call("commonComp", "startUpgrade");
        assertTrue(upgradeAnswer().getBoolean("force"));
        dialogWith("去下载");
        // A forced release hides the close button and leaves the flow open.
        assertEquals(View.GONE, closeButton().getVisibility());
        assertFalse(AllinDataManager.getInstance().getUpgradeCompletedStatus());
    }

    @Test
    public void c_lowStorageWarnsAndTapTapIsUnsupported() throws Exception {
        // The extra release arguments make the dialog warn about storage: tip_tv starts with the
        // storage-warning text and the button reads continue.
        BackendUpgrade.publishRelease(PACKAGE, 5, "5.0", false, 1, 999_999_999_999_999L, "");
        call("commonComp", "startUpgrade");
        upgradeAnswer();
        View tip = dialogWith("继续下载").getRootView().findViewById(ResUtil.getId(sGame, "tip_tv"));
        assertTrue(((TextView) tip).getText().toString().startsWith("存储空间不足"));
        closeButton().performClick();
        settle(100);
        assertTrue(AllinDataManager.getInstance().getUpgradeCompletedStatus());

        // TapTap's SDK is not in the app: the flow ends at once, without a dialog
        Dialog warning = ShadowDialog.getLatestDialog();
        // Reset by hand so the assertion below can see the flow set the flag again.
        AllinDataManager.getInstance().setUpgradeCompletedStatus(false);
        BackendUpgrade.publishRelease(PACKAGE, 6, "6.0", false, 4, -1, "");
        call("commonComp", "startUpgrade");
        assertEquals(4, upgradeAnswer().getInt("upgradeType"));
        // Upgrade type 4 is reported, yet the latest dialog is still the earlier warning and the
        // flow is marked completed.
        assertSame(warning, ShadowDialog.getLatestDialog());
        assertTrue(AllinDataManager.getInstance().getUpgradeCompletedStatus());
    }

    @Test
    public void d_releaseOfAnotherPackageIsRefused() throws Exception {
        BackendUpgrade.publishRelease("com.other.game", 9, "9.0", false);
        call("commonComp", "startUpgrade");
        assertEquals(20046, answer("commonComp onAppUpgradeListener", "").getInt("code"));
        assertNull(ShadowDialog.getLatestDialog());
        // The release is cleared so later tests find no published release.
        BackendUpgrade.clearRelease();
    }

    @Test
    public void e_gameWebViewsFullScreenAndFloating() throws Exception {
        String url = "https://h5.mainland.example/page";
        View game = sGame.getWindow().getDecorView();
        call("commonComp", "openWebviewUrl", "url", url);
        assertNull("nothing opens before initWebviewWithConfig", webViewIn(game));

        // Window styles 1 and 2 each go through the same open, check and close cycle with an 80 by
        // 60 scale rect; each close must answer onWebViewClosed with code 1 and remove the WebView
        // from the game's tree.
        for (int style = 1; style <= 2; style++) {
            call("commonComp", "initWebviewWithConfig", "windowStyle", style,
                    "rect", ToolsTest.params("widthScale", 80, "heightScale", 60));
            call("commonComp", "openWebviewUrl", "url", url);
            // The loaded URL only has to begin with the requested one.
            assertTrue(webViewIn(game).getUrl().startsWith(url));
            call("commonComp", "closeWebview");
            assertEquals(1, answer("commonComp onWebViewClosed", "").getInt("code"));
            assertNull(webViewIn(game));
        }
    }

    @Test
    public void f_qrCodeGeneratedAndDecodedBack() throws Exception {
        // Content mixing ASCII and non-ASCII characters shows the round trip keeps both; the
        // base64 image from the generate answer is fed straight to decode.
        call("qrcode", "generateQRCode", "qrcodeContent", "hello 二维码 123", "qrcodeSizeInPixels", 300,
                "correctionLevel", "medium");
        JSONObject generated = answer("qrcode generateQRCode", "");
        assertEquals(1, generated.getInt("code"));
        call("qrcode", "decodeQRCode", "base64QRCode", generated.getJSONObject("data").getString("base64QRCode"));
        assertEquals("hello 二维码 123", answer("qrcode decodeQRCode", "").getJSONObject("data").getString("qrcodeContent"));

        // Decoding this input fails with 110004; generating with no arguments fails with 110008.
        call("qrcode", "decodeQRCode", "base64QRCode", "bm90IGFuIGltYWdl");
        assertEquals(110004, answer("qrcode decodeQRCode", "").getInt("code"));
        call("qrcode", "generateQRCode");
        assertEquals(110008, answer("qrcode generateQRCode", "").getInt("code"));
    }

    @Test
    public void g_scanAsksForTheCameraThenFindsNone() throws Exception {
        // With the camera removed and the permission not yet granted, scanQRCode shows the dialog
        // asking for the camera.
        Device.removeCamera();
        call("qrcode", "scanQRCode");
        assertNotNull(dialogWith("扫描二维码需要使用相机，请允许相机权限"));

        // After the grant the scanner opens but finds no camera and answers 110003 with 120005
        // inside its message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call("qrcode", "scanQRCode");
        ActivityController<? extends Activity> scanner = startedActivity();
        assertTrue(scanner.get() instanceof QrCodeScanActivity);
        JSONObject failed = answer("qrcode scanQRCode", "");
        assertEquals(110003, failed.getInt("code"));
        assertTrue(failed.getString("msg").contains("120005"));
        scanner.pause().stop().destroy();
    }

    @Test
    public void h_failedUpgradeDownloadContinues() throws Exception {
        BackendUpgrade.publishRelease(PACKAGE, 7, "7.0", false);
        call("commonComp", "startUpgrade");
        upgradeAnswer();
        // the download and its one automatic retry fail
        BackendServer.failNext("/app/upgrade/apk", 2);
        // The download dialog is tapped only after the failures are queued, so both the first
        // attempt and its retry fail.
        dialogWith("去下载").performClick();
        View tip = dialogWith("下载失败，请检查网络后重试");
        View more = tip.getRootView().findViewById(ResUtil.getId(sGame, "bottom_tv"));
        // After the failure tip, bottom_tv becomes visible; tapping it still ends in the
        // installer.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        Intent install = nextStarted();
        assertEquals("the download ends in the installer", "application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void i_scanReadsTheCodeInThePicture() throws Exception {
        call("qrcode", "generateQRCode", "qrcodeContent", "scan 扫码 1", "qrcodeSizeInPixels", 300);
        File code = mPictures.newFile("code.png");
        // The generated base64 PNG is written as raw bytes to a temporary file that the scanner's
        // camera then shows.
        Files.write(code.toPath(), Base64.decode(answer("qrcode generateQRCode", "").getJSONObject("data")
                .getString("base64QRCode"), Base64.DEFAULT));
        ActivityController<? extends Activity> scanner = scanner();
        assertTrue(Device.showPicture(code));
        JSONObject scanned = answer("qrcode scanQRCode", "");
        assertEquals(1, scanned.getInt("code"));
        assertEquals("scan 扫码 1", scanned.getJSONObject("data").getString("qrcodeContent"));
        // A successful scan finishes the scanner activity by itself.
        assertTrue(scanner.get().isFinishing());
        scanner.pause().stop().destroy();
    }

    @Test
    public void j_pictureWithoutCodeLeavesTheScannerOpenUntilBack() throws Exception {
        File blank = mPictures.newFile("blank.png");
        // A new 64 by 64 RGB image is all black and holds no code.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", blank);
        ActivityController<? extends Activity> scanner = scanner();
        assertTrue(Device.showPicture(blank));
        // the scanner's decoder has searched the frame
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the live thread with this name is idled, running its queued decode; the main
            // looper is idled after it so any result posted back is handled before the checks.
            if (looper.getThread().isAlive() && "allin-qrcode-decode".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scanner.get().isFinishing());
        assertFalse(String.valueOf(GameActivity.CALLBACKS).contains("qrcode scanQRCode"));
        // Pressing back is the only way out here: it answers 110005 and closes the scanner.
        scanner.get().onBackPressed();
        assertEquals(110005, answer("qrcode scanQRCode", "").getInt("code"));
        scanner.pause().stop().destroy();
    }
}
