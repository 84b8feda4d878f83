// Stand-in for Tinker's com.tencent.tinker.lib.tinker.Tinker (Tencent Tinker 1.9.15.x), relocated to
// com.teltatra.sdk.allin.tinker. Tinker runs a patch in its TinkerPatchService in a ":patch"
// process; the stand-in does that work on a thread of the app's own process and then starts the
// result service, as the patch service does.
package com.teltatra.sdk.allin.tinker.lib.tinker;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.teltatra.sdk.allin.tinker.lib.listener.DefaultPatchListener;
import com.teltatra.sdk.allin.tinker.lib.patch.UpgradePatch;
import com.teltatra.sdk.allin.tinker.lib.reporter.DefaultLoadReporter;
import com.teltatra.sdk.allin.tinker.lib.reporter.DefaultPatchReporter;
import com.teltatra.sdk.allin.tinker.lib.service.DefaultTinkerResultService;
import com.teltatra.sdk.allin.tinker.lib.service.PatchResult;
import com.teltatra.sdk.allin.tinker.lib.util.UpgradePatchRetry;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareConstants;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareIntentUtil;
import com.teltatra.sdk.allin.tinker.loader.shareutil.SharePatchFileUtil;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerInternals;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The installed Tinker: flags, reporters, listener, the start-up load result and the patch run.
 */
public class Tinker {
    private static final String TAG = "Tinker.Tinker";
    public static final String PATCH_PATH_EXTRA = "patch_path_extra";

    private static volatile Tinker sInstance;

    private final Context context;
    private final int tinkerFlags;
    private final File patchDirectory;
    private final DefaultLoadReporter loadReporter;
    private final DefaultPatchReporter patchReporter;
    private final DefaultPatchListener listener;
    private final AtomicBoolean patchRunning = new AtomicBoolean(false);

    private UpgradePatch upgradePatch = new UpgradePatch();
    private Class<? extends DefaultTinkerResultService> resultServiceClass = DefaultTinkerResultService.class;
    private boolean loaded = false;
    private String currentVersion;

    Tinker(Context context, int tinkerFlags, DefaultLoadReporter loadReporter,
           DefaultPatchReporter patchReporter, DefaultPatchListener listener) {
        this.context = context;
        this.tinkerFlags = tinkerFlags;
        this.patchDirectory = SharePatchFileUtil.getPatchDirectory(context);
        this.loadReporter = loadReporter;
        this.patchReporter = patchReporter;
        this.listener = listener;
    }

    /**
     * The installed instance; before install, one with Tinker's default reporters and listener.
     */
    public static Tinker with(Context context) {
        if (sInstance == null) {
            synchronized (Tinker.class) {
                if (sInstance == null) {
                    Context appContext = context.getApplicationContext() != null
                            ? context.getApplicationContext() : context;
                    sInstance = new Tinker(appContext, ShareConstants.TINKER_ENABLE_ALL,
                            new DefaultLoadReporter(appContext), new DefaultPatchReporter(appContext),
                            new DefaultPatchListener(appContext));
                }
            }
        }
        return sInstance;
    }

    static void create(Tinker tinker) {
        synchronized (Tinker.class) {
            // A second create here only logs a warning and replaces the held instance, unlike
            // Tinker, whose create throws a TinkerRuntimeException when an instance is already
            // set.
            if (sInstance != null) {
                ShareTinkerLog.w(TAG, "Tinker instance is already set, replaced");
            }
            sInstance = tinker;
        }
    }

    /**
     * Takes the loader's result, reports it through the load reporter, and retries a patch run that
     * did not finish last time.
     */
    void install(Intent intentResult, Class<? extends DefaultTinkerResultService> serviceClass,
                 UpgradePatch upgradePatch) {
        if (serviceClass != null) {
            this.resultServiceClass = serviceClass;
        }
        if (upgradePatch != null) {
            this.upgradePatch = upgradePatch;
        }
        if (!isTinkerEnabled()) {
            ShareTinkerLog.e(TAG, "tinker is disabled");
            return;
        }
        parseLoadResult(intentResult);

        String unfinishedPatch = UpgradePatchRetry.getInstance(context).getUnfinishedPatchPath();
        if (unfinishedPatch != null) {
            ShareTinkerLog.i(TAG, "retry the unfinished patch %s", unfinishedPatch);
            listener.onPatchReceived(unfinishedPatch);
        }
    }

    private void parseLoadResult(Intent intentResult) {
        int loadCode = ShareIntentUtil.getIntentReturnCode(intentResult);
        // A null result Intent is read here as a cost of 0 and null old and new versions, unlike
        // Tinker, whose install throws a TinkerRuntimeException when the result Intent is null.
        long cost = intentResult == null ? 0 : intentResult.getLongExtra(ShareIntentUtil.INTENT_PATCH_COST_TIME, 0);
        String oldVersion = intentResult == null ? null : intentResult.getStringExtra(ShareIntentUtil.INTENT_PATCH_OLD_VERSION);
        String newVersion = intentResult == null ? null : intentResult.getStringExtra(ShareIntentUtil.INTENT_PATCH_NEW_VERSION);
        String versionDirectory = SharePatchFileUtil.getPatchVersionDirectory(newVersion);
        File versionFile = patchDirectory == null || versionDirectory == null ? null
                : new File(patchDirectory, versionDirectory + "/" + SharePatchFileUtil.getPatchVersionFile(newVersion));

        switch (loadCode) {
            case ShareConstants.ERROR_LOAD_OK:
                loaded = true;
                currentVersion = newVersion;
                if (oldVersion != null && !oldVersion.equals(newVersion)) {
                    loadReporter.onLoadPatchVersionChanged(oldVersion, newVersion, patchDirectory, versionDirectory);
                }
                break;
            case ShareConstants.ERROR_LOAD_PATCH_INFO_CORRUPTED:
                loadReporter.onLoadPatchInfoCorrupted(oldVersion, newVersion, patchDirectory == null ? null
                        : SharePatchFileUtil.getPatchInfoFile(patchDirectory.getAbsolutePath()));
                break;
            case ShareConstants.ERROR_LOAD_PATCH_VERSION_FILE_NOT_EXIST:
                loadReporter.onLoadFileNotFound(versionFile, ShareConstants.TYPE_PATCH_FILE, false);
                break;
            case ShareConstants.ERROR_LOAD_PATCH_VERSION_FILE_MD5_MISMATCH:
                loadReporter.onLoadFileMd5Mismatch(versionFile, ShareConstants.TYPE_PATCH_FILE);
                break;
            case ShareConstants.ERROR_LOAD_PATCH_PACKAGE_CHECK_FAIL:
                loadReporter.onLoadPackageCheckFail(versionFile, intentResult.getIntExtra(
                        ShareIntentUtil.INTENT_PATCH_PACKAGE_PATCH_CHECK, ShareConstants.ERROR_PACKAGE_CHECK_OK));
                break;
            case ShareConstants.ERROR_LOAD_EXCEPTION_UNKNOWN:
            case ShareConstants.ERROR_LOAD_TINKER_IN_REFLECTION:
                loadReporter.onLoadException((Throwable) intentResult.getSerializableExtra(
                        ShareIntentUtil.INTENT_PATCH_EXCEPTION), loadCode);
                break;
            default:
                break;
        }
        loadReporter.onLoadResult(patchDirectory, loadCode, cost);
    }

    /**
     * Starts the patch run on its own thread, as Tinker's patch service does; false when a run is
     * already going.
     */
    public boolean runPatch(final String patchPath) {
        if (!patchRunning.compareAndSet(false, true)) {
            return false;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doApplyPatch(patchPath);
                } finally {
                    patchRunning.set(false);
                }
            }
        }, "tinker_patch");
        thread.start();
        return true;
    }

    private void doApplyPatch(String patchPath) {
        File patchFile = new File(patchPath);
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra(PATCH_PATH_EXTRA, patchPath);
        patchReporter.onPatchServiceStart(serviceIntent);
        UpgradePatchRetry retry = UpgradePatchRetry.getInstance(context);
        retry.onPatchServiceStart(SharePatchFileUtil.getMD5(patchFile), patchPath);

        long begin = SystemClock.elapsedRealtime();
        PatchResult patchResult = new PatchResult();
        boolean result;
        try {
            result = upgradePatch.tryPatch(context, patchPath, patchResult);
        } catch (Throwable e) {
            result = false;
            patchResult.e = e;
            patchReporter.onPatchException(patchFile, e);
        }
        long cost = SystemClock.elapsedRealtime() - begin;
        ShareTinkerLog.i(TAG, "patch %s result: %b, cost: %dms", patchPath, result, cost);
        patchReporter.onPatchResult(patchFile, result, cost);
        retry.onPatchServiceResult();

        patchResult.isSuccess = result;
        patchResult.rawPatchFilePath = patchPath;
        patchResult.costTime = cost;
        DefaultTinkerResultService.runResultService(context, patchResult, resultServiceClass);
    }

    /**
     * Deletes the patch directory: no recorded patch loads at the next start. A patch loaded in this
     * run stays current until then.
     */
    public void cleanPatch() {
        if (patchDirectory == null) {
            return;
        }
        ShareTinkerLog.i(TAG, "clean patch directory %s", patchDirectory.getAbsolutePath());
        SharePatchFileUtil.deleteDir(patchDirectory);
    }

    public boolean isTinkerEnabled() {
        return ShareTinkerInternals.isTinkerEnabled(tinkerFlags);
    }

    /**
     * True when the loader found and checked a recorded patch at start-up.
     */
    public boolean isTinkerLoaded() {
        return loaded;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public boolean isPatchRunning() {
        return patchRunning.get();
    }

    public File getPatchDirectory() {
        return patchDirectory;
    }

    public DefaultLoadReporter getLoadReporter() {
        return loadReporter;
    }

    public DefaultPatchReporter getPatchReporter() {
        return patchReporter;
    }

    public DefaultPatchListener getPatchListener() {
        return listener;
    }
}
