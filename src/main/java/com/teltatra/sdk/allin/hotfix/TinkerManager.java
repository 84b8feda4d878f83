/*
 * Decides whether this app should use, load, roll back or drop a hotfix patch, based on the patch
 * info a server returns, and hands patch files to the Tinker installer. A singleton keeps the
 * install state and the application object in static fields. `installTinker` must run first,
 * because `startRequestLoop` and every load or clean method return early until it has. The loop
 * asks the server for patch info on the main thread every five minutes. It compares the server's
 * MD5 with the active, download and backup slots kept by TinkerPatchManager, then loads, restores
 * or downloads a patch and reports each outcome through TinkerReport.
 */
package com.teltatra.sdk.allin.hotfix;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.entry.ApplicationLike;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiNetException;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.core.allin.AllinHostConstant;
import com.teltatra.sdk.allin.hotfix.beans.HotfixInfoBean;
import com.teltatra.sdk.allin.hotfix.listener.DownloadPatchListener;
import com.teltatra.sdk.allin.hotfix.reporter.TinkerLoadReporter;
import com.teltatra.sdk.allin.hotfix.reporter.TinkerPatchReporter;
import com.teltatra.sdk.allin.hotfix.reporter.TinkerReport;
import com.teltatra.sdk.allin.hotfix.request.HotfixInfoRequest;
import com.teltatra.sdk.allin.hotfix.service.TinkerResultService;
import com.teltatra.sdk.allin.hotfix.utils.PatchIdUtil;
import com.teltatra.sdk.allin.tinker.lib.listener.DefaultPatchListener;
import com.teltatra.sdk.allin.tinker.lib.patch.UpgradePatch;
import com.teltatra.sdk.allin.tinker.lib.tinker.TinkerInstaller;
import com.teltatra.sdk.allin.tinker.lib.util.UpgradePatchRetry;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerInternals;
import com.teltatra.sdk.allin.tinker.loader.shareutil.ShareTinkerLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * tinker管理类
 */
public class TinkerManager {
    private static final String TAG = "Tinker.TinkerManager";
    /**
     * Fallback base URLs, used only when no `host_hotfix` host is configured; the current
     * environment name picks among them.
     */
    private static final String STAGING_HOST = "https://hotfix.staging.example";
    private static final String PRT_HOST = "https://hotfix.test.example";
    private static final String ONLINE_HOST = "https://hotfix.online.example";
    /**
     * Number of extra requests allowed after a network failure in one loop tick. With 1, each tick
     * sends at most two requests.
     */
    private static final int MAX_TIMEOUT_RETRIES = 1;

    /**
     * Static, so it is shared by every caller. `loadPatch`, `cleanActivePatch`, `cleanAllPatch`
     * and `setUpgradeRetryEnable` read it, so `setTinkerApplicationLike` must be called before any
     * of them.
     */
    private static ApplicationLike applicationLike;
    /**
     * Set only after `TinkerInstaller.install` returns. It guards against a second install and
     * blocks loading or cleaning until Tinker is ready.
     */
    private static boolean isInstalled = false;

    /**
     * Bound to the main looper, so every request tick, and the start of each request, runs on the
     * UI thread.
     */
    private final Handler handler;
    /**
     * Each tick gets a fresh retry counter, so the retry budget resets every interval. The
     * runnable then reposts itself, which keeps the loop going until its callbacks are removed
     * from the handler.
     */
    private final Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {
            AtomicInteger retryTime = new AtomicInteger(0);
            requestHotfixPatch(retryTime);

            handler.postDelayed(this, REQUEST_INTERVAL);
        }
    };
    /**
     * 5 * 60 * 1000 = 300000 ms, so one request every five minutes.
     */
    private static final int REQUEST_INTERVAL = 5 * 60 * 1000;

    /**
     * The holder class builds the instance on first use of `getInstance`, and class initialisation
     * makes that thread-safe without locks.
     */
    private static class SingletonHolder {
        private static final TinkerManager INSTANCE = new TinkerManager();
    }

    public static TinkerManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private TinkerManager() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 设置并保存ApplicationLike实例
     *
     * @param appLike ApplicationLike实例
     */
    public void setTinkerApplicationLike(ApplicationLike appLike) {
        applicationLike = appLike;
    }

    public static ApplicationLike getTinkerApplicationLike() {
        return applicationLike;
    }

    /**
     * 设置补丁加载失败是否自动重试
     *
     * @param enable true: 开启，false: 关闭
     */
    public void setUpgradeRetryEnable(boolean enable) {
        // Uses the stored application, so it throws if `setTinkerApplicationLike` has not been
        // called yet.
        UpgradePatchRetry.getInstance(applicationLike.getApplication()).setRetryEnable(enable);
    }

    /**
     * 安装tinker
     *
     * @param applicationLike ApplicationLike实例
     */
    public void installTinker(ApplicationLike applicationLike) {
        // The flag is checked and set without locking, so this guard assumes calls come from one
        // thread.
        if (isInstalled) {
            Flog.w(TAG, "install tinker, but has installed, ignore");
            return;
        }
        Flog.d(TAG, "start install tinker");
        // The argument here is the parameter, not the static field, so installing does not store
        // the application for the later load and clean calls.
        TinkerInstaller.install(applicationLike,
                new TinkerLoadReporter(applicationLike.getApplication()),
                new TinkerPatchReporter(applicationLike.getApplication()),
                new DefaultPatchListener(applicationLike.getApplication()),
                TinkerResultService.class,
                new UpgradePatch());

        // Set only after `install` returns without throwing, so a failed install leaves the
        // manager unusable.
        isInstalled = true;
    }

    /**
     * 开启定时请求补丁包信息
     */
    public void startRequestLoop() {
        if (!isInstalled) {
            Flog.w(TAG, "startRequestLoop, but not installed, ignore");
            return;
        }
        // Removing pending callbacks first means repeated calls restart one loop at once instead
        // of running several loops side by side.
        handler.removeCallbacks(requestRunnable);
        handler.post(requestRunnable);
    }

    /**
     * 请求补丁包信息，下载补丁包，合包
     */
    private void requestHotfixPatch(AtomicInteger retryTime) {
        // Every request uses a freshly resolved host, so a host configured at runtime takes effect
        // on the next tick. Failures retry through recursion and share the same counter.
        KwaiHttp.ins().create(HotfixInfoRequest.class).requestPatchInfo(getHostByEnv())
                .subscribe(new KwaiHttp.KwaiHttpSubscriber<HotfixInfoBean>() {
                    @Override
                    public void onResponse(HotfixInfoBean response) {
                        // A reply that is not successful is reported with code -1 and no patch id,
                        // and the local patches are left untouched.
                        if (response.isSuccess()) {
                            HotfixInfoBean.DataDTO data = response.getData();
                            if (data == null) {
                                // 为空说明没有补丁，清除所有补丁记录
                                Flog.d(TAG, "hotfix data is null, clear all patch info");
                                // Wipes all three slots and the stored hotfix data, so the app
                                // goes back to running without a patch.
                                cleanAllPatch();

                                TinkerReport.onLoadPatchRequestResult(response.getCode(),
                                        1,
                                        0, "data is null");
                                return;
                            }

                            // The MD5 is stored against its patch id before any branch is chosen,
                            // so later reports can find the id from a file's MD5.
                            String serverPatchMd5 = data.getFileMd5();
                            int patchId = data.getPatchId();
                            // 记录补丁md5对应的patchId
                            PatchIdUtil.putPatchId(serverPatchMd5, patchId);

                            // A slot with no file gives an empty string. The checks below run in
                            // order, so a patch that matches the active slot is never reloaded,
                            // even if the same file also sits in download or backup.
                            String activePatchMd5 = TinkerPatchManager.getInstance().getPatchMd5("active");
                            String downloadPatchMd5 = TinkerPatchManager.getInstance().getPatchMd5("download");
                            String backupPatchMd5 = TinkerPatchManager.getInstance().getPatchMd5("backup");

                            Flog.d(TAG, "serverPatchMd5: " + serverPatchMd5 + " ,activePatchMd5: " + activePatchMd5 + ", downloadPatchMd5: " + downloadPatchMd5 + ", backupPatchMd5: " + backupPatchMd5);

                            if (activePatchMd5.equals(serverPatchMd5)) {
                                Flog.d(TAG, "active patch is same as server patch, ignore");
                                TinkerReport.onLoadPatchRequestResult(response.getCode(),
                                        3,
                                        patchId, "ignore");
                            } else if (downloadPatchMd5.equals(serverPatchMd5)) {
                                Flog.d(TAG, "download patch is same as server patch, load it");
                                // Reports 4 when some active patch already exists and 2 when none
                                // does; the download branch below uses the same rule.
                                int type = !TextUtils.isEmpty(activePatchMd5) ? 4 : 2;
                                TinkerReport.onLoadPatchRequestResult(response.getCode(), type,
                                        patchId, "load download patch");

                                File patchFile = TinkerPatchManager.getInstance().getPatchFile("download");
                                loadPatchFile(patchFile);
                            } else if (backupPatchMd5.equals(serverPatchMd5)) {
                                Flog.d(TAG, "backup patch is same as server patch, clean active patch and load backup patch");
                                // 清除当前激活的补丁包，再加载备份补丁包
                                TinkerReport.onLoadPatchRequestResult(response.getCode(),
                                        5,
                                        patchId, "backup patch");
                                // The active patch is cleared before the backup is loaded. For
                                // example, if the server rolls back to the MD5 held in backup, the
                                // current active patch is removed first and the backup file goes
                                // back to Tinker.
                                cleanActivePatch();

                                File patchFile = TinkerPatchManager.getInstance().getPatchFile("backup");
                                loadPatchFile(patchFile);
                            } else {
                                Flog.d(TAG, "new patch, download it");
                                int type = !TextUtils.isEmpty(activePatchMd5) ? 4 : 2;
                                TinkerReport.onLoadPatchRequestResult(response.getCode(), type,
                                        patchId, "update patch");
                                // 有补丁信息，下载补丁包
                                String patchUrl = data.getFileUrl();

                                TinkerReport.onStartDownloadPatch(patchId);
                                // The download finishes asynchronously and on success passes on
                                // the MD5-checked file, so `loadPatchFile` runs on the download
                                // callback thread, not the main thread.
                                TinkerPatchManager.getInstance().downloadPatch(patchUrl, serverPatchMd5, new DownloadPatchListener() {
                                    @Override
                                    public void onSuccess(File file) {
                                        Flog.d(TAG, "download patch success, load it");
                                        TinkerReport.onDownloadPatchResult(1,
                                                patchId, "");
                                        loadPatchFile(file);
                                    }

                                    @Override
                                    public void onFailure(Throwable e) {
                                        Flog.e(TAG, "download patch failed, error: " + e.getMessage());
                                        // A failed download is only reported. The next tick sees
                                        // no matching slot and starts the download again.
                                        TinkerReport.onDownloadPatchResult(-1,
                                                patchId, e.getMessage());
                                    }
                                });
                            }
                        } else {
                            // The message from the server's reply is passed to the report as the
                            // reason.
                            TinkerReport.onLoadPatchRequestResult(response.getCode(),
                                    -1, 0, response.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(KwaiNetException exception) {
                        Flog.e(TAG, "requestHotfixPatch, onFailure: " + exception.getMessage());
                        // Example: the first failure finds the counter at 0, raises it to 1 and
                        // requests again. A second failure finds 1, which is not below 1, so it
                        // reports the exception's error code instead.
                        if (retryTime.get() < MAX_TIMEOUT_RETRIES) {
                            retryTime.incrementAndGet();
                            requestHotfixPatch(retryTime);
                        } else {
                            TinkerReport.onLoadPatchRequestResult(exception.getErrorCode(),
                                    -1, 0, exception.getMessage());
                        }
                    }
                });
    }

    private String getHostByEnv() {
        // A non-empty configured host always wins over the environment-based choice.
        String host = AllinHostConstant.getINS().getHostByKey("host_hotfix");
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        // 未配置host时按环境选择
        String env = AllinHostConstant.getINS().getCurrentEnv();
        // The constant is compared first, so a null environment is safe and, like any unknown
        // name, falls through to the online host.
        if ("staging".equals(env)) {
            return STAGING_HOST;
        } else if ("prt".equals(env)) {
            return PRT_HOST;
        } else {
            return ONLINE_HOST;
        }

    }

    /**
     * 加载补丁包文件，tinker合包
     *
     * @param file 补丁包文件
     */
    public void loadPatchFile(File file) {
        // Returns early when Tinker is not installed or the file is missing, so a slot deleted
        // between the MD5 check and loading is only logged.
        if (!isInstalled) {
            Flog.w(TAG, "loadPatch, but not installed, ignore");
            return;
        }
        // .apk文件路径
        if (file != null && file.exists()) {
            // Passes the absolute path on, so the `loadPatch` checks run for file-based loads too.
            String patchFilePath = file.getAbsolutePath();
            loadPatch(patchFilePath);
        } else {
            Flog.w(TAG, "loadPatch, but patchFile is null or not exists, ignore");
        }
    }

    /**
     * 加载补丁包，tinker合包
     *
     * @param patchFilePath 补丁包路径
     */
    public void loadPatch(String patchFilePath) {
        if (!isInstalled) {
            Flog.w(TAG, "loadPatch, but not installed, ignore");
            return;
        }
        // .apk文件路径
        if (!TextUtils.isEmpty(patchFilePath)) {
            // Hands the path to Tinker's patch listener, which takes care of the actual merge.
            TinkerInstaller.onReceiveUpgradePatch(getTinkerApplicationLike().getApplication(), patchFilePath);
        } else {
            Flog.w(TAG, "loadPatch, but patchFilePath is empty, ignore");
        }
    }

    /**
     * 清除激活的补丁记录
     */
    public void cleanActivePatch() {
        if (!isInstalled) {
            Flog.w(TAG, "cleanPatch, but not installed, ignore");
            return;
        }
        Application app = getTinkerApplicationLike().getApplication();

        try {
            // Exceptions here are logged and do not stop the cleanup, so the Tinker clean and the
            // file deletion below still run.
            ShareTinkerInternals.setTinkerEnableWithSharedPreferences(app);
        } catch (Exception e) {
            ShareTinkerLog.e(TAG, "cleanPatch setTinkerEnableWithSharedPreferences exception:", e);
        }
        // The Tinker clean runs before the manual deletion below, which removes the slot's
        // directory as well.
        TinkerInstaller.cleanPatch(app);

        // 手动删除激活的补丁包文件
        TinkerPatchManager.getInstance().cleanPatch("active");
    }

    /**
     * 清除所有补丁记录，包括补丁包文件和持久化数据
     */
    public void cleanAllPatch() {
        if (!isInstalled) {
            Flog.w(TAG, "cleanAllPatch, but not installed, ignore");
            return;
        }
        // Follows the same steps as `cleanActivePatch`, but all three slots and the stored data
        // are wiped.
        Application app = getTinkerApplicationLike().getApplication();

        try {
            ShareTinkerInternals.setTinkerEnableWithSharedPreferences(app);
        } catch (Exception e) {
            ShareTinkerLog.e(TAG, "cleanPatch setTinkerEnableWithSharedPreferences exception:", e);
        }
        TinkerInstaller.cleanPatch(app);

        // 手动删除所有补丁包文件
        TinkerPatchManager.getInstance().cleanPatch("active");
        TinkerPatchManager.getInstance().cleanPatch("backup");
        TinkerPatchManager.getInstance().cleanPatch("download");

        // Clears the persisted key-value store named `allin_hotfix_info` as well as the files.
        MMKVUtils.clearAll("allin_hotfix_info");
    }
}
