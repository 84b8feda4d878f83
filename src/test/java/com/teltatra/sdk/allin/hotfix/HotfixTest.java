/*
 * Drives the hotfix SDK end to end against a local backend, in tests that run in name order and
 * share one process. BackendServer publishes patches and .so releases, records each request and
 * can fail the next few of them, while Robolectric's paused main looper is driven by hand: settle
 * and waitFor poll conditions that background work makes true, and nextPoll moves the looper clock
 * to fire the patch loop again. The shared EVENTS and TIDS maps capture what the Reporter
 * receives, and the helpers build zip archives, patch apks and MD5 strings for comparison with
 * what the SDK stores.
 */
package com.teltatra.sdk.allin.hotfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsatra.pao.game.GameActivity;
import com.ralsatra.pao.server.BackendHotfix;
import com.ralsatra.pao.server.BackendServer;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.comp.hotfix.SoFileUtil;
import com.teltatra.sdk.allin.comp.hotfix.downloader.IKwaiFileDownloadListener;
import com.teltatra.sdk.allin.comp.hotfix.downloader.KwaiDownloadManager;
import com.teltatra.sdk.allin.core.AllinSDKTest;
import com.teltatra.sdk.allin.hotfix.app.TinkerApplicationLike;
import com.teltatra.sdk.allin.hotfix.listener.DownloadPatchListener;
import com.teltatra.sdk.allin.hotfix.reporter.TinkerLoadReporter;
import com.teltatra.sdk.allin.hotfix.reporter.TinkerPatchReporter;
import com.teltatra.sdk.allin.hotfix.service.TinkerResultService;
import com.teltatra.sdk.allin.hotfixSo.AllinHotfixSoActivity;
import com.teltatra.sdk.allin.tinker.lib.service.DefaultTinkerResultService;
import com.teltatra.sdk.allin.tinker.lib.service.PatchResult;
import com.teltatra.sdk.allin.tinker.lib.tinker.Tinker;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchFileUtil;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchInfo;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Hotfix: Tinker's start, the patch poll (download, MD5 rules, apply, active/backup), the result
 * service, and the .so update launcher with its downloader. Methods run in name order; each gets a
 * new Application with empty storage, while the SDK's singletons and Tinker (installed once per
 * process) carry over.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HotfixTest {

    /**
     * Matched as a prefix of the request strings BackendServer records (method, host and path), so
     * count(PATCH_REQUEST) counts the patch polls.
     */
    private static final String PATCH_REQUEST = "GET hotfix.online.example/game/hotfix/patch";
    /**
     * Static so that it outlives a single test, and concurrent because reports may arrive from
     * worker threads while the test thread reads it; each entry is the event name, a space and the
     * result param, e.g. "allin_sdk_tinker_patch_apply_result 1".
     */
    private static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    /** "event result" → the tid of its last report. */
    private static final Map<String, String> TIDS = new ConcurrentHashMap<>();

    /**
     * Runs before each test so that every test can publish to and count requests on the backend.
     */
    @Before
    public void startBackend() {
        BackendServer.start();
    }

    // ---- helpers ----

    private static void settle(long millis) throws InterruptedException {
        // Sleeps in real time between idles so background threads get time to post their results
        // to the main looper.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // One more idle after the loop ends runs whatever the last sleep let background threads
        // post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Up to a minute, long enough for a busy machine; the main thread's clock stands still. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks the condition, then settles 50 ms between tries; after it holds, a further 100 ms
        // settle lets the work that follows from it run before the caller asserts.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) {
                settle(100);
                return;
            }
            settle(50);
        }
        fail("timed out waiting for " + what);
    }

    /** The launcher's start of the game, once it has stored the .so update it unpacked. */
    private static Intent gameStartAfterTheUpdate(Application app) throws InterruptedException {
        // Shadow getNextStartedActivity hands out each started intent only once, so compareAndSet
        // keeps the first one across retries instead of losing it to a null on the next poll.
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor("the game start", () -> {
            started.compareAndSet(null, shadowOf(app).getNextStartedActivity());
            // The start alone is not enough: the stored .so info must also be non-empty, so the
            // test only returns once the update is recorded.
            return started.get() != null && !MMKVUtils.getString("allin_hotfix_so_info", "allin_hotfix_so_info", "").isEmpty();
        });
        return started.get();
    }

    /** The next poll: the loop's 5 minutes pass. */
    private static void nextPoll() {
        // idleFor advances the paused looper's clock, which runs the poll that the loop posted
        // with a delay; plain idle would never reach it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    }

    /** The first text view showing exactly this text, or containing it when part is set. */
    private static View findText(View view, String text, boolean part) {
        // Depth-first in child order, checking the view itself before its children, so the first
        // match in layout order wins.
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (part ? shown.contains(text) : shown.equals(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text, part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Arguments come in name/content pairs; a null content writes an entry with no data, which is
     * how directory entries such as "Managed/" are made, and an odd count of arguments fails on
     * the missing content.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                if (namesAndContents[i + 1] != null) {
                    zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A patch apk as Tinker's tooling makes it: its TINKER_ID in assets/package_meta.txt. */
    private static byte[] patch(String tinkerId, String dex) throws Exception {
        // Two patches that differ only in the dex text have different bytes and so different MD5s,
        // which lets the test tell active and backup apart.
        return zip("assets/package_meta.txt", "TINKER_ID=" + tinkerId + "\n", "classes.dex", dex);
    }

    /**
     * Lowercase hex, two digits per byte, 32 characters in all; Formatter prints a negative byte
     * by its unsigned value, so -1 becomes "ff".
     */
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static long count(String requestPrefix) {
        // Counts every recorded request that starts with the prefix, so a prefix ending in
        // "/file/" counts downloads of all patch files.
        return BackendServer.requests().stream().filter(r -> r.startsWith(requestPrefix)).count();
    }

    private static String md5Of(String slot) {
        // The slot is one of "active", "backup" or "download"; the rollback step expects "" for an
        // empty slot.
        return TinkerPatchManager.getInstance().getPatchMd5(slot);
    }

    private static Intent launcherIntent(Application app) {
        // An explicit MAIN/LAUNCHER intent, as the system would send when the user opens the app.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, AllinHotfixSoActivity.class);
    }

    /**
     * The game is reached through an action and package, not a class, so resolving the intent
     * through the manifest checks that it lands on GameActivity.
     */
    private static void assertStartsTheGame(Application app, Intent started) {
        assertNotNull("the game is started", started);
        assertEquals("game.action.allinLauncher", started.getAction());
        assertEquals(app.getPackageName(), started.getPackage());
        assertEquals(GameActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }

    // ---- jobs ----

    @Test
    public void a_tinkerIsInstalledAtAppStart() {
        // Robolectric has already created the application, so Tinker must have been installed
        // during its start and not by this test.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(TinkerManager.getTinkerApplicationLike() instanceof TinkerApplicationLike);
        assertSame(app, TinkerManager.getTinkerApplicationLike().getApplication());
        Tinker tinker = Tinker.with(app);
        assertTrue(tinker.getLoadReporter() instanceof TinkerLoadReporter);
        assertTrue(tinker.getPatchReporter() instanceof TinkerPatchReporter);
        assertFalse("no patch recorded on a fresh install", tinker.isTinkerLoaded());
    }

    /**
     * No consent is stored in this test's fresh storage, so the launcher must skip the .so check
     * entirely.
     */
    @Test
    public void b_launcherWithoutConsentStartsTheGameAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = Robolectric.buildActivity(AllinHotfixSoActivity.class, launcherIntent(app)).setup().get();
        assertStartsTheGame(app, shadowOf(app).getNextStartedActivity());
        assertTrue(launcher.isFinishing());
        // Zero requests to the .so CDN host proves no update check was made.
        assertEquals("no .so update check", 0, count("GET cdn-online.example"));
    }

    /**
     * Name order runs this test before the one without consent, since "S" sorts before "W".
     */
    @Test
    public void b_launcherStartsTheGameOverAStoredUpdateForAllVersions() {
        Application app = RuntimeEnvironment.getApplication();
        // a release that names no version range serves every version
        MMKVUtils.saveString("allin_hotfix_so_info", "allin_hotfix_so_info",
                "{\"metadata\":{\"path\":\"Data.zip\"},\"lib\":[]}");
        // No version range in the stored JSON means the update counts as current for this app, so
        // the game starts without a dialog.
        Robolectric.buildActivity(AllinHotfixSoActivity.class, launcherIntent(app)).setup();
        assertStartsTheGame(app, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void c_gameInitPollsThePatchAndKeepsActiveAndBackup() throws Exception {
        // Same TINKER_ID, different dex: both fit the installed base, which the refusal step later
        // contrasts with another base.
        byte[] patch1 = patch("pao-1.0-base", "dex v1");
        byte[] patch2 = patch("pao-1.0-base", "dex v2");
        String md5v1 = md5(patch1);
        String md5v2 = md5(patch2);
        // Published before the game starts so that the very first poll during init finds it.
        BackendServer.publishPatch("patch-1.apk", patch1);
        Application app = RuntimeEnvironment.getApplication();
        // The patch poll depends on the player accepting the privacy dialog, so the test waits for
        // it and clicks the button.
        Activity game = AllinSDKTest.startGame();
        AtomicReference<View> agree = new AtomicReference<>();
        waitFor("the privacy dialog", () -> {
            agree.set(findText(game.getWindow().getDecorView(), "同意", false));
            return agree.get() != null;
        });
        agree.get().performClick();
        // Installed right after the click and before any further waiting, so the poll's reports
        // are captured; the tid is stored as a string, which makes a missing tid read as "null".
        Reporter.setReporter(new Reporter.IReporter() {
            @Override
            public void report(int trackingType, String event, Map<String, Object> params) {
                EVENTS.add(event + " " + params.get("result"));
                TIDS.put(event + " " + params.get("result"), String.valueOf(params.get("tid")));
            }

            @Override
            public void report(String sdkId, String event, Map<String, Object> params) {
            }
        });

        // init polls, downloads, checks and applies the patch; it becomes the active one
        waitFor("patch 1 to become active", () -> md5v1.equals(md5Of("active")));
        // Exactly one poll and one download prove init did not poll twice.
        assertEquals(1, count(PATCH_REQUEST));
        assertEquals(1, count("GET hotfix.online.example/game/hotfix/file/patch-1.apk"));
        // After a successful apply the file has moved out of the download slot into the active
        // one.
        assertNull("the download slot is emptied", TinkerPatchManager.getInstance().getPatchFile("download"));
        File tinkerDir = Tinker.with(app).getPatchDirectory();
        // Tinker's patch info file names the version to load at the next start, read under the
        // same lock file Tinker uses.
        SharePatchInfo info = SharePatchInfo.readAndCheckPropertyWithLock(
                SharePatchFileUtil.getPatchInfoFile(tinkerDir.getPath()),
                SharePatchFileUtil.getPatchInfoLockFile(tinkerDir.getPath()));
        assertEquals("Tinker loads it at the next start", md5v1, info.newVersion);
        assertTrue(EVENTS.toString(), EVENTS.contains("allin_sdk_tinker_patch_request_result 1"));
        assertTrue(EVENTS.contains("allin_sdk_tinker_patch_download_start null"));
        assertTrue(EVENTS.contains("allin_sdk_tinker_patch_download_result 1"));
        assertTrue(EVENTS.contains("allin_sdk_tinker_patch_apply_result 1"));
        // the apply report carries the patch's id, though the file has been moved
        assertNotEquals("0", TIDS.get("allin_sdk_tinker_patch_request_result 1"));
        // Same tid for the request and the apply report proves the id was kept even though the
        // file moved.
        assertEquals(TIDS.get("allin_sdk_tinker_patch_request_result 1"), TIDS.get("allin_sdk_tinker_patch_apply_result 1"));
        // Tinker hands its result to the result service by starting it; the intent carries the
        // PatchResult.
        Intent result = shadowOf(app).getNextStartedService();
        assertEquals(TinkerResultService.class.getName(), result.getComponent().getClassName());
        assertTrue(((PatchResult) result.getSerializableExtra(DefaultTinkerResultService.RESULT_EXTRA)).isSuccess);

        // 5 minutes later, the same patch: nothing is downloaded
        nextPoll();
        // Still one file download after the second poll: the MD5 matched the active patch.
        waitFor("the second poll", () -> count(PATCH_REQUEST) == 2);
        assertEquals(1, count("GET hotfix.online.example/game/hotfix/file/"));

        // a new patch replaces the active one, which goes to backup
        BackendServer.publishPatch("patch-2.apk", patch2);
        // Patch 2 differs from the active MD5, so it is downloaded and patch 1 moves to backup.
        nextPoll();
        waitFor("patch 2 to become active", () -> md5v2.equals(md5Of("active")) && md5v1.equals(md5Of("backup")));

        // the server rolls back to patch 1: the backup is applied again, without a download
        BackendServer.publishPatch("patch-1.apk", patch1);
        nextPoll();
        // Download count stays at 2 since the backup's MD5 matches, and the backup slot empties
        // once it is active again.
        waitFor("the rollback", () -> md5v1.equals(md5Of("active")));
        assertEquals(2, count("GET hotfix.online.example/game/hotfix/file/"));
        assertEquals("", md5Of("backup"));

        // a patch built for another base (TINKER_ID) is downloaded, refused and deleted
        BackendServer.publishPatch("patch-other.apk", patch("other-base", "dex"));
        // The TINKER_ID check only runs on the downloaded file, so it is fetched before being
        // refused with result -4.
        nextPoll();
        waitFor("the refusal", () -> EVENTS.contains("allin_sdk_tinker_patch_apply_result -4"));
        // The refused patch's apply report carries the same tid as the last successful request
        // report.
        assertEquals("the deleted patch's id", TIDS.get("allin_sdk_tinker_patch_request_result 1"),
                TIDS.get("allin_sdk_tinker_patch_apply_result -4"));
        assertEquals(md5v1, md5Of("active"));
        assertNull(TinkerPatchManager.getInstance().getPatchFile("download"));

        // a failed poll is retried once, and only once
        BackendServer.publishPatch("patch-2.apk", patch2);
        // One failure then a retry: with before = N, the failed poll and its successful retry
        // bring the count to N + 2.
        BackendServer.failNext("/game/hotfix/patch", 1);
        long before = count(PATCH_REQUEST);
        nextPoll();
        waitFor("the retry to bring patch 2", () -> md5v2.equals(md5Of("active")));
        assertEquals(before + 2, count(PATCH_REQUEST));
        // Two failures use up the single retry, so this poll adds only two more requests, N + 4,
        // and reports 503 instead of trying a third time.
        BackendServer.failNext("/game/hotfix/patch", 2);
        nextPoll();
        waitFor("the failure report", () -> EVENTS.contains("allin_sdk_tinker_patch_request_result 503"));
        assertEquals(before + 4, count(PATCH_REQUEST));

        // no patch on the server: every patch and record is cleaned
        BackendServer.reset();
        // After reset the server publishes nothing, and the poll must drop both slots, Tinker's
        // directory and every record in the hotfix MMKV store.
        nextPoll();
        waitFor("the clean", () -> TinkerPatchManager.getInstance().getPatchFile("active") == null);
        assertNull(TinkerPatchManager.getInstance().getPatchFile("backup"));
        assertFalse(Tinker.with(app).getPatchDirectory().exists());
        assertTrue(MMKVUtils.getMMKV("allin_hotfix_info").getAll().isEmpty());
    }

    @Test
    public void d_resultServiceDeletesTheRawPatchOrCleansTinker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is built directly, so onPatchResult is called without going through Tinker.
        TinkerResultService service = Robolectric.buildService(TinkerResultService.class).create().get();
        File raw = new File(app.getCacheDir(), "received_patch.apk");
        Files.write(raw.toPath(), patch("pao-1.0-base", "dex"));
        PatchResult success = new PatchResult();
        success.isSuccess = true;
        success.rawPatchFilePath = raw.getPath();
        // isSuccess true: only the raw patch file is removed.
        service.onPatchResult(success);
        assertFalse("a success deletes the raw patch", raw.exists());

        File tinkerDir = Tinker.with(app).getPatchDirectory();
        // The directory is created first so that its absence afterwards shows the failure path
        // removed it; isSuccess defaults to false.
        assertTrue(new File(tinkerDir, "patch-0123abcd").mkdirs());
        PatchResult failure = new PatchResult();
        failure.rawPatchFilePath = raw.getPath();
        service.onPatchResult(failure);
        assertFalse("a failure cleans Tinker's patch", tinkerDir.exists());
    }

    @Test
    public void e_downloadWithAnotherMd5IsRefused() throws Exception {
        BackendServer.publishPatch("patch-1.apk", patch("pao-1.0-base", "dex v1"));
        // init is called by hand here, without the game, so the manager has its context before
        // downloading.
        TinkerPatchManager.getInstance().init(RuntimeEnvironment.getApplication());
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The listener must report failure, never success, for the given expected digest.
        TinkerPatchManager.getInstance().downloadPatch("https://hotfix.online.example/game/hotfix/file/patch-1.apk",
                "00000000000000000000000000000000", new DownloadPatchListener() {
                    @Override
                    public void onSuccess(File file) {
                        fail("a file with another MD5 is accepted");
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        failure.set(e);
                    }
                });
        waitFor("the MD5 check", () -> failure.get() != null);
        assertEquals("patch file MD5 checksum failed", failure.get().getMessage());
        // The failed file is not kept in the download slot.
        assertNull(TinkerPatchManager.getInstance().getPatchFile("download"));
    }

    @Test
    public void f_launcherUpdatesTheSoThenStartsTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the player agreed to the privacy policy in an earlier run
        MMKVUtils.saveString("all_config_channel", "all_in_privacy_agree", "true");
        // The archive holds directory entries with null contents plus one metadata file.
        byte[] data = zip("Managed/", null, "Managed/Metadata/", null,
                "Managed/Metadata/global-metadata.dat", "metadata v2");
        byte[] so = "libil2cpp v2".getBytes(StandardCharsets.UTF_8);
        new BackendHotfix.SoRelease("so-hotfix", "pao_game", "xiaomi")
                .metadata("Data.zip", data)
                .lib("arm64-v8a", "lib/arm64-v8a/libil2cpp.so", so)
                .publish();

        Activity launcher = Robolectric.buildActivity(AllinHotfixSoActivity.class, launcherIntent(app)).setup().get();
        View root = launcher.getWindow().getDecorView();
        // Total bytes divided down to megabytes with two decimals; a payload of about 400 bytes
        // gives 400 / 1024 / 1024 ≈ 0.00038, shown as "0.00M", and findText matches it within a
        // longer text.
        String size = String.format("%.2fM", (double) (data.length + so.length) / 1024 / 1024);
        waitFor("the update dialog", () -> findText(root, size, true) != null);
        // No game start while the dialog is open.
        assertNull("the game waits for the update", shadowOf(app).getNextStartedActivity());
        // Clicking the dialog's confirming button starts the download.
        findText(root, "立即更新", false).performClick();

        assertStartsTheGame(app, gameStartAfterTheUpdate(app));
        // Files land under the app's external files directory in a folder named after the device
        // ABI.
        File dir = new File(app.getExternalFilesDir(null), "patch/ApkLibs/" + Build.CPU_ABI);
        assertArrayEquals(so, Files.readAllBytes(new File(dir, "libil2cpp.so").toPath()));
        // The metadata archive is unpacked under assets/bin/Data, keeping its inner folders.
        assertEquals("metadata v2", new String(Files.readAllBytes(
                new File(dir, "assets/bin/Data/Managed/Metadata/global-metadata.dat").toPath()), StandardCharsets.UTF_8));
        assertFalse("the archive is removed once unpacked", new File(dir, "Data.zip").exists());
        // A marker file is written next to the library.
        assertTrue(new File(dir, "force_copy_so.txt").exists());
        View progress = launcher.findViewById(launcher.getResources().getIdentifier(
                "allin_hotfix_so_progress", "id", launcher.getPackageName()));
        // The progress view ends at 100 after both downloads and the unpack.
        assertEquals("100", ((TextView) progress).getText().toString());

        // the next launch finds the installed version current and goes straight on
        Activity again = Robolectric.buildActivity(AllinHotfixSoActivity.class, launcherIntent(app)).setup().get();
        assertStartsTheGame(app, gameStartAfterTheUpdate(app));
        assertNull(findText(again.getWindow().getDecorView(), "立即更新", false));
    }

    @Test
    public void g_downloaderTriesMirrorsAndChecksMd5() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] so = "libil2cpp v2".getBytes(StandardCharsets.UTF_8);
        // The second mirror serves the file under its MD5 path, so after the first mirror's
        // missing path fails the downloader must fall through to it.
        String url = "https://cdn-oversea.example/so-hotfix/pao_game/xiaomi/files/" + md5(so) + "/libil2cpp.so";
        String[] urls = {"https://cdn-online.example/so-hotfix/pao_game/xiaomi/files/missing/libil2cpp.so", url};
        String path = new File(app.getCacheDir(), "dl/libil2cpp.so").getPath();
        AtomicReference<String> outcome = new AtomicReference<>();
        IKwaiFileDownloadListener listener = new IKwaiFileDownloadListener() {
            @Override
            public void completed(String filePath) {
                outcome.set("completed " + filePath);
            }

            @Override
            public void error(int errorCode, String reason) {
                outcome.set("error " + errorCode);
            }

            @Override
            public void progress(long currentBytes, long totalBytes, long speed) {
            }

            @Override
            public void paused(long downloadedBytes, long totalBytes) {
            }
        };
        KwaiDownloadManager.getInstance().init(app);
        KwaiDownloadManager.getInstance().start(urls, path, md5(so), listener);
        waitFor("the download", () -> outcome.get() != null);
        assertEquals("completed " + path, outcome.get());
        assertArrayEquals(so, Files.readAllBytes(new File(path).toPath()));

        outcome.set(null);
        // An expected digest that the downloaded bytes do not match yields error code -2, and the
        // partly written file is removed.
        KwaiDownloadManager.getInstance().start(new String[]{url}, path + ".2", "0123456789abcdef0123456789abcdef", listener);
        waitFor("the download", () -> outcome.get() != null);
        assertEquals("error -2", outcome.get());
        assertFalse(new File(path + ".2").exists());

        // unzip refuses entries that leave the target directory
        File target = new File(app.getCacheDir(), "unzip/target");
        target.mkdirs();
        File evil = new File(app.getCacheDir(), "evil.zip");
        Files.write(evil.toPath(), zip("ok.txt", "ok", "../escaped.txt", "bad"));
        try {
            // The second entry's "../" would write beside the target, so unzip throws
            // SecurityException and the check confirms nothing was written there.
            SoFileUtil.unzip(evil, target);
            fail("zip-slip entry accepted");
        } catch (SecurityException expected) {
            assertFalse(new File(target.getParentFile(), "escaped.txt").exists());
        }
        // deleteDirectory removes the folder and everything below it, returning true on success.
        assertTrue(SoFileUtil.deleteDirectory(target.getParentFile()));
        assertFalse(target.exists());
        // isFileInAssets looks the name up in the app's assets, true for one file and false for
        // the other.
        assertTrue(SoFileUtil.isFileInAssets(app, "allin_sdk_so_info.json"));
        assertFalse(SoFileUtil.isFileInAssets(app, "splash.png"));
    }

    @Test
    public void g_unzipMakesTheFoldersOfItsEntries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // an archive without directory entries, as many zip tools write it
        File archive = new File(app.getCacheDir(), "Data.zip");
        // Only a file entry, no "Managed/" entries, so unzip must create the parent folders
        // itself.
        Files.write(archive.toPath(), zip("Managed/Metadata/global-metadata.dat", "metadata v2"));
        File target = new File(app.getCacheDir(), "assets/bin/Data");
        target.mkdirs();
        SoFileUtil.unzip(archive, target);
        assertEquals("metadata v2", new String(Files.readAllBytes(
                new File(target, "Managed/Metadata/global-metadata.dat").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void h_launcherContinuesAFailedDownloadAndDropsAReleaseForOtherVersions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKVUtils.saveString("all_config_channel", "all_in_privacy_agree", "true");
        byte[] data = zip("data.unity3d", "data v3");
        BackendHotfix.SoRelease release = new BackendHotfix.SoRelease("so-hotfix", "pao_game", "xiaomi")
                .metadata("Data.zip", data)
                .lib("arm64-v8a", "lib/arm64-v8a/libil2cpp.so", "libil2cpp v3".getBytes(StandardCharsets.UTF_8));
        release.publish();
        // the archive fails on both mirrors, in all four tries of the downloader
        BackendServer.failNext("/so-hotfix/pao_game/xiaomi/files/" + md5(data) + "/Data.zip", 4);

        View root = Robolectric.buildActivity(AllinHotfixSoActivity.class, launcherIntent(app)).setup().get()
                .getWindow().getDecorView();
        waitFor("the update dialog", () -> findText(root, "立即更新", false) != null);
        findText(root, "立即更新", false).performClick();
        // After the failure the launcher shows a dialog to retry; the failures are used up, so the
        // retry succeeds.
        waitFor("the failure dialog", () -> findText(root, "继续下载", false) != null);
        assertNull("the game waits", shadowOf(app).getNextStartedActivity());
        findText(root, "继续下载", false).performClick();
        assertStartsTheGame(app, gameStartAfterTheUpdate(app));
        File dir = new File(app.getExternalFilesDir(null), "patch/ApkLibs/" + Build.CPU_ABI);
        assertTrue(new File(dir, "libil2cpp.so").exists());

        // the release now serves later app versions only: the update is removed and the game goes on
        release.versions(2, 9).publish();
        Robolectric.buildActivity(AllinHotfixSoActivity.class, launcherIntent(app)).setup();
        waitFor("the game start", () -> shadowOf(app).getNextStartedActivity() != null);
        assertFalse(dir.exists());
        assertEquals("", MMKVUtils.getString("allin_hotfix_so_info", "allin_hotfix_so_info", ""));
    }
}
