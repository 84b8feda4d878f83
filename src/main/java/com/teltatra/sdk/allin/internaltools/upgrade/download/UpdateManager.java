/*
 * Runs the app self-update flow: it takes the server's version record, merges it with the copy
 * kept in MMKV, decides whether a newer build applies, and then drives the APK through checksum
 * checks, download and install. The host passes the server record to checkUpdate, which calls
 * setUpVersionInfo and then checkNeedUpdate; checkNeedUpdate runs on the UI thread and calls
 * hasUpdate and then startUpdate. Each outcome is reported to the shared
 * DefaultApkUpgradeListener, whose UI is expected to call gotoDownloadByDownloder, installApp or
 * one of the cancel methods. All of these work on the single shared info field, which must be set
 * by setUpVersionInfo before the download or install paths use it.
 */
package com.teltatra.sdk.allin.internaltools.upgrade.download;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.filedownloader.BaseDownloadTask;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.filedownloader.FileDownloadLargeFileListener;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.filedownloader.FileDownloader;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.core.allin.AllinBaseManager;
import com.teltatra.sdk.allin.core.allin.AllinSystemUtils;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.utils.MD5Utils;
import com.teltatra.sdk.allin.core.wrapper.track.TraceIdManager;
import com.teltatra.sdk.allin.internaltools.KwaiUtil;
import com.teltatra.sdk.allin.internaltools.ToolsReport;
import com.teltatra.sdk.allin.internaltools.upgrade.ApkUtil;
import com.teltatra.sdk.allin.internaltools.upgrade.UpgradeDelegate;
import com.teltatra.sdk.allin.internaltools.upgrade.model.HttpVersionInfo;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * A process-wide singleton, so the version record, the listener and the pending callback are
 * shared by every caller.
 */
public final class UpdateManager {

    private static final int SERVER_SUCCESS = 1;
    private static final int LOGIN_FAIL_FORCE_UPDATE = 2015;
    private static final String TAG = "AllInUpdateManager";
    /**
     * MMKV store name; together with PREF_KEY_UPDATE_VERSION it locates the JSON copy of the last
     * version record, which keeps download state between launches.
     */
    public static final String KV_FILE_ALLIN_SDK = "all_in_teltatra_sdk";
    private static final String PREF_KEY_UPDATE_VERSION = "PREF_KEY_UPDATE_VERSION";
    /**
     * The version record for this run. It is loaded from storage and then replaced by the server
     * record when that record is for this package.
     */
    private VersionInfo info;
    private DefaultApkUpgradeListener allinApkUpgradeListener = new DefaultApkUpgradeListener();
    /**
     * Callback given by checkNeedUpdate and kept by startUpdate; the cancel methods run it to let
     * a non-forced update end without installing.
     */
    private Runnable doNextCallback;
    private final boolean canDownloadApk;

    /**
     * In an overseas environment only the channel "thirdchannel" (compared ignoring case) may
     * download an APK; in every other environment downloading is allowed.
     */
    private UpdateManager() {
        if (AllinDataManager.getInstance().isOverseaEnv()) {
            canDownloadApk = "thirdchannel".equalsIgnoreCase(AllinDataManager.getInstance().getChannel());
        } else {
            canDownloadApk = true;
        }
    }

    /**
     * Holder class: the instance is built once, when getInstance first loads this class.
     */
    private static final class SInstanceHolder {
        static final UpdateManager sInstance = new UpdateManager();
    }

    public static UpdateManager getInstance() {
        return SInstanceHolder.sInstance;
    }

    public boolean getCanDownloadApk() {
        return canDownloadApk;
    }

    /**
     * Stores the server record, then compares its version code with the installed one, taken from
     * element 1 of getPackageVersion and parsed as an int. If there is no record or it is not
     * newer, the listener hears onWithoutForceUpgrade at once; otherwise the full check runs on
     * the UI thread.
     */
    public void checkUpdate(HttpVersionInfo newAppVersionInfo) {

        Flog.d(TAG, "begin checkUpdate....");

        setUpVersionInfo(newAppVersionInfo);
        if (allinApkUpgradeListener != null && (info == null || info.getVersion() <= Integer.parseInt(AllinSystemUtils.getPackageVersion()[1]))) {
            allinApkUpgradeListener.onWithoutForceUpgrade();
        } else {
            // Every way the update ends without installing (no activity, logged in, up to date,
            // an optional update given up) lifts the login gate again.
            checkNeedUpdate(new Runnable() {
                @Override
                public void run() {
                    AllinDataManager.getInstance().setUpgradeCompletedStatus(true);
                }
            });
        }
    }

    /**
     * The stored record is read first so that an earlier download can be carried over. If the
     * server record names another package, info stays as the stored record and nothing is saved.
     */
    public void setUpVersionInfo(HttpVersionInfo newAppVersionInfo){
        this.info = getInfoFromPF();
        VersionInfo newVersionInfo = new VersionInfo();
        String packageName = newAppVersionInfo.getPackageName();
        // An empty package name is taken to mean this app.
        if (TextUtils.isEmpty(packageName) || packageName.equals(AllinSystemUtils.getPackageName())) {
            int version = newAppVersionInfo.getVersionCode();
            String versionName = newAppVersionInfo.getVersionName();
            String description = newAppVersionInfo.getDescription();
            boolean isForce = newAppVersionInfo.isForce();
            String url = newAppVersionInfo.getUrl();
            long size = newAppVersionInfo.getSize();
            String md5 = newAppVersionInfo.getMd5();
            newVersionInfo.setPackageName(packageName);
            newVersionInfo.setVersion(version);
            newVersionInfo.setVersionName(versionName);
            newVersionInfo.setDescription(description);
            newVersionInfo.setForce(isForce);
            newVersionInfo.setUrl(url);
            newVersionInfo.setSize(size);
            newVersionInfo.setMd5(md5);
            //非强制更新的情况，如果停止了更新，md5本地作为状态下次重新检测的时候，直接进入下次更新
            if (info != null && info.getVersion()==newVersionInfo.getVersion() && info.isForce()== newVersionInfo.isForce() && !TextUtils.isEmpty(info.getMd5()) && !TextUtils.isEmpty(info.getDownloadFilePath())) {
                newVersionInfo.setMd5(info.getMd5());
                newVersionInfo.setDownloadFilePath(info.getDownloadFilePath());
            }
            info = newVersionInfo;
            saveVersionInfo(info);
        }
    }

    /**
     * Returns true only for a live activity and a record newer than the installed build. When the
     * app is already current, a leftover APK is deleted so that outdated packages do not stay in
     * storage.
     */
    private boolean hasUpdate(Activity activity) {
        Flog.d(TAG, "hasUpdate...");
        if (activity == null ||activity.isFinishing()) {
            Flog.w(TAG, "activity is finish so cancel update");
            return false;
        }
        int currentVersion = Integer.parseInt(AllinSystemUtils.getPackageVersion()[1]);
        Flog.w(TAG, "now versionIs :" + currentVersion + " newVersion:" + (info != null ? info.getVersion() : " no data"));
        if (info != null && info.getVersion() > currentVersion) {
            return true;
        }
        //如果app已经是新的了，我们删除下载的安装包
        if (info != null && !TextUtils.isEmpty(info.getDownloadFilePath())) {
            try {
                File file = new File(info.getDownloadFilePath());
                if (file.exists()) {
                    file.delete();
                    Flog.d(TAG, "app is new ,so delete apk file");
                }
            } catch (Exception e) {
                Flog.d(TAG, "删除已经下载apk包异常");
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Does nothing unless the record is still newer than the installed build. A null callback does
     * not clear one kept from an earlier call.
     */
    private void startUpdate(Activity activity, Runnable doNextCallback) {
        Flog.d(TAG, "startUpdate...");
        int currentVersion = Integer.parseInt(AllinSystemUtils.getPackageVersion()[1]);
        if (info != null && info.getVersion() > currentVersion) {
            Flog.w(TAG, "startUpdate");
            if (doNextCallback != null) {
                this.doNextCallback = doNextCallback;
            }
            // A file can only be reused when both its path and its expected MD5 are known and the
            // file still exists; in every other case the listener is asked to download.
            if (!TextUtils.isEmpty(info.getDownloadFilePath()) && !TextUtils.isEmpty(info.getMd5())) {
                if (new File(info.getDownloadFilePath()).exists()) {
                    try {
                        // Hashing reads the whole APK, so it runs on a worker thread, and the
                        // result goes back to the UI thread before the listener is called. If
                        // hashing throws, the trace is only printed and no listener method is
                        // called.
                        ThreadUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final String md5 = MD5Utils.toHexString(MD5Utils.getFileMD5Digest(new File(info.getDownloadFilePath())));
                                    ThreadUtil.executeUI(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (info.getMd5().equalsIgnoreCase(md5)) {
                                                allinApkUpgradeListener.onApkDownloadComplete(info);
                                            } else {
                                                new File(info.getDownloadFilePath()).delete();
                                                allinApkUpgradeListener.onApkNeedDownload(info);
                                            }
                                        }
                                    });
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        Flog.e(TAG, e.getMessage());

                    }
                    // The downloaded APK is checked first; only a bad one asks for a new download.
                    return;
                }
            }
            allinApkUpgradeListener.onApkNeedDownload(info);
        }
    }

    /**
     * Works on the UI thread because it may show a Toast and start the installer. The file is
     * always found through getApkDownloadPath, not through the stored path, so it must match the
     * name the downloader wrote.
     */
    public void installApp(final Activity activity) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                final File file = new File(getApkDownloadPath());
                if (!file.exists()) {
                    Toast.makeText(activity, "install cancel , apk not found", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The path is recorded before the worker fills in a missing MD5 and saves, so the
                // stored record points at this file on the next launch.
                info.setDownloadFilePath(file.getAbsolutePath());
                // This hash and save run on a worker and can finish after the installer has
                // started; the install does not wait for them.
                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (TextUtils.isEmpty(info.getMd5())) {
                                info.setMd5(MD5Utils.toHexString(MD5Utils.getFileMD5Digest(file)));
                            }
                        } catch (NoSuchAlgorithmException e) {
                            Flog.e(TAG, e.getMessage());
                        } catch (IOException e) {
                            Flog.e(TAG, e.getMessage());
                        }
                        saveVersionInfo(info);
                    }
                });
                // The install is reported with the record's URL, size and force flag, sent as
                // strings.
                if (info != null) {
                    HashMap<String, Object> dataMap = new HashMap<>();
                    dataMap.put("url", info.getUrl());
                    dataMap.put("size", info.getSize() + "");
                    dataMap.put("force", info.isForce() + "");
                    ToolsReport.report("kwai_update_install_apk", dataMap);
                }
                ApkUtil.installApk(activity, file);
            }
        });
    }

    /**
     * Returns null when there is no readable record. With nothing stored, the empty default is not
     * valid JSON, so the parse throws and is logged.
     */
    private VersionInfo getInfoFromPF() {
        String json = MMKVUtils.getString(KV_FILE_ALLIN_SDK, PREF_KEY_UPDATE_VERSION, "");
        if (json == null){
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            return new VersionInfo(jsonObject);
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * A null record, or one whose toJSONObject gives null, leaves the stored copy unchanged.
     */
    private void saveVersionInfo(VersionInfo info) {
        if (info == null){
            return;
        }
        JSONObject jsonObject = info.toJSONObject();
        if (jsonObject == null){
            return;
        }
        MMKVUtils.saveString(KV_FILE_ALLIN_SDK, PREF_KEY_UPDATE_VERSION, jsonObject.toString());
    }

    /**
     * Example: package com.example.app, version 12, version name 1.2.0 gives
     * com.example.app_12_1.2.0.apk in the app's private files directory. With no record the result
     * is an empty string.
     */
    public String getApkDownloadPath() {
        if (info == null) {
            return "";
        }
        String fileName = AllinSystemUtils.getPackageName() + "_" + info.getVersion() + "_" + info.getVersionName() + ".apk";
        return new File(AllinBaseManager.getInstance().getContext().getApplicationContext().getFilesDir(), fileName).getAbsolutePath();
    }

    /**
     * Downloads to the same path that installApp and the MD5 checks read, with one automatic
     * retry. Events from the downloader are turned into listener calls.
     */
    public void gotoDownloadByDownloder(Activity activity) {
        Flog.v(TAG, " gotoDownloadByDownloder ");
        FileDownloader.getImpl().create(info.getUrl())
                .setPath(getApkDownloadPath())
                .setAutoRetryTimes(1)
                .setListener(new FileDownloadLargeFileListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        Flog.v(TAG, " pending");
                        if (allinApkUpgradeListener != null) {
                            allinApkUpgradeListener.onDownloadWaiting();
                        }

                    }

                    @Override
                    protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        // When the server gives no total, the size from the version record is used
                        // instead; if neither is positive, no progress is sent. Example: 5,000,000
                        // of 20,000,000 bytes gives 5,000,000 × 100 / 20,000,000 = 25. The product
                        // is computed as a long before the cast.
                        long total = totalBytes > 0 ? totalBytes : info.getSize();
                        if (total <= 0) {
                            return;
                        }
                        int per = (int) (soFarBytes * 100 / total);
                        if (allinApkUpgradeListener != null) {
                            allinApkUpgradeListener.onDownloadProgress(per);
                        }
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        Log.v(TAG, " paused");
                        if (allinApkUpgradeListener != null) {
                            allinApkUpgradeListener.onDownloadWaiting();
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Flog.v(TAG, "apk completed");
                        final String expectedMd5 = info.getMd5();
                        if (TextUtils.isEmpty(expectedMd5)) {
                            if (allinApkUpgradeListener != null) {
                                allinApkUpgradeListener.onApkDownloadComplete(info);
                            }
                            return;
                        }
                        final File apkFile = new File(getApkDownloadPath());
                        ThreadUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                boolean matched;
                                try {
                                    String md5 = MD5Utils.toHexString(MD5Utils.getFileMD5Digest(apkFile));
                                    matched = expectedMd5.equalsIgnoreCase(md5);
                                } catch (Exception e) {
                                    Flog.e(TAG, e.getMessage());
                                    matched = false;
                                }
                                final boolean md5Matched = matched;
                                ThreadUtil.executeUI(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (md5Matched) {
                                            if (allinApkUpgradeListener != null) {
                                                allinApkUpgradeListener.onApkDownloadComplete(info);
                                            }
                                        } else {
                                            Flog.w(TAG, "apk md5 mismatch, delete apk file");
                                            apkFile.delete();
                                            if (allinApkUpgradeListener != null) {
                                                allinApkUpgradeListener.onDownloadFaild();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        String errorMsg = e == null ? "下载失败" : e.getMessage();
                        Flog.v(TAG, " error" + errorMsg);
                        if (allinApkUpgradeListener != null) {
                            allinApkUpgradeListener.onDownloadFaild();
                        }
                        HashMap<String, Object> datas = new HashMap<>();
                        datas.put("errorMsg", errorMsg);
                        datas.put("traceId", TraceIdManager.getInstance().getUpdateTraceId());
                        datas.put("type", UpgradeDelegate.getCurrVersionInfo().getUpgradeType());
                        ToolsReport.report("allin_sdk_update_jump_error", datas);
                    }

                }).start();
    }

    /**
     * Every branch runs on the UI thread. The callback runs at once when there is no main
     * activity, when a user is already logged in, or when no newer build applies; only when a
     * newer build applies is it passed on to startUpdate, which keeps it for a later cancel.
     */
    public void checkNeedUpdate(final Runnable runnable) {
        Flog.d(TAG, "begin checkNeedUpdate runnable is null:" + (runnable == null));
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (KwaiUtil.getMainActivity() == null) {
                    if (runnable != null) {
                        runnable.run();
                    }
                    return;
                }
                if(hasLogin()) {
                    if (runnable != null){
                        runnable.run();
                    }
                    return;
                }
                // hasUpdate may delete a leftover APK as a side effect before this branch is
                // chosen.
                if (UpdateManager.getInstance().hasUpdate(KwaiUtil.getMainActivity())) {
                    UpdateManager.getInstance().startUpdate(KwaiUtil.getMainActivity(), runnable);
                } else {
                    if (runnable != null){
                        runnable.run();
                    }
                }
            }
        });
    }

    /**
     * Logged in means the user data holds a non-empty login type.
     */
    private boolean hasLogin() {
        return !TextUtils.isEmpty(AllinDataManager.getInstance().getUserData().getLoginType());
    }

    /**
     * For a non-forced update the kept callback lets the flow go on; a forced update leaves it
     * unrun. pauseAll then stops every FileDownloader task, not only this APK.
     */
    public void cancelDownloadApk() {
        if (info != null && !info.isForce()){
            if (doNextCallback != null){
                doNextCallback.run();
            }
        }
        FileDownloader.getImpl().pauseAll();
    }

    /**
     * Same rule as cancelDownloadApk, with no download to stop.
     */
    public void cancelInstallApk() {
        if (info != null && !info.isForce()){
            if (doNextCallback != null){
                doNextCallback.run();
            }
        }
    }

    public DefaultApkUpgradeListener getAllinApkUpgradeListener() {
        return allinApkUpgradeListener;
    }

    /**
     * Returns the shared record itself, so changes made by callers are seen here too.
     */
    public VersionInfo getVersionInfo(){
        return info;
    }
}
