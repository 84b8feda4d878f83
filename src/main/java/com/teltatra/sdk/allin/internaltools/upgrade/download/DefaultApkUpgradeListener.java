/*
 * Drives the dialogs of the APK upgrade path in response to AllInApkUpgradeClient events: storage
 * warning, update tip, download progress and install tip. Each dialog is held through a
 * WeakReference. A live referent means that dialog is treated as already shown, so no duplicate is
 * created. Dialogs receive this listener through setVersionInfo or show. User actions come back
 * through gotoDownloadApk, gotoInstallApk, gotoMarket and the cancel methods, which forward to
 * AllInApkUpgradeClient static calls with the main activity. Progress, waiting and failure events
 * reach the user only while a progress dialog is referenced.
 */
package com.teltatra.sdk.allin.internaltools.upgrade.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.wrapper.track.TraceIdManager;
import com.teltatra.sdk.allin.internaltools.KwaiUtil;
import com.teltatra.sdk.allin.internaltools.ToolsReport;
import com.teltatra.sdk.allin.internaltools.upgrade.UpdateTipDialog;
import com.teltatra.sdk.allin.internaltools.upgrade.UpgradeDelegate;
import com.teltatra.sdk.allin.internaltools.upgrade.download.dialog.DownloadCompleteInstallTipDialog;
import com.teltatra.sdk.allin.internaltools.upgrade.download.dialog.DownloadProgressDialog;
import com.teltatra.sdk.allin.internaltools.upgrade.download.dialog.SdcardSpeaceWaringTipDialog;
import com.teltatra.sdk.allin.internaltools.upgrade.handler.UpgradeHandlerFactory;
import com.teltatra.sdk.allin.internaltools.upgrade.model.UpgradeMode;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class DefaultApkUpgradeListener implements AllInApkUpgradeListener {
    private static final String TAG = "DefaultApkUpgradeListen";

    /**
     * A null reference or a collected or cleared referent both mean no dialog of that kind is
     * tracked, and the next check will create a new one.
     */
    private WeakReference<SdcardSpeaceWaringTipDialog> sdcardSpeaceWaringTipDialogWeakReference;
    private WeakReference<UpdateTipDialog> updateTipDialogWeakReference;
    private WeakReference<DownloadProgressDialog> downloadProgressDialogWeakReference;
    private WeakReference<DownloadCompleteInstallTipDialog> downloadCompleteInstallTipDialogWeakReference;

    @Override
    public void onWithoutForceUpgrade() {
        Flog.v(TAG, " onDontNeedUpgrade");
        // Closes the state that UpgradeDelegate set to not completed before starting this path.
        AllinDataManager.getInstance().setUpgradeCompletedStatus(true);
    }

    @Override
    public void onApkNeedDownload(final VersionInfo versionInfo) {
        // Free space is compared with the package size. For example, 50 free against a size of 80
        // shows the warning, at most once while it is referenced, and never shows the tip.
        if (AllInApkUpgradeClient.getSdcardFreeSpace() < versionInfo.getSize()) {
            if (sdcardSpeaceWaringTipDialogWeakReference == null || sdcardSpeaceWaringTipDialogWeakReference.get() == null) {
                SdcardSpeaceWaringTipDialog sdcardSpeaceWaringTipDialog = new SdcardSpeaceWaringTipDialog(KwaiUtil.getMainActivity());
                sdcardSpeaceWaringTipDialog.setVersionInfo(versionInfo, this);
                sdcardSpeaceWaringTipDialog.show();
                sdcardSpeaceWaringTipDialogWeakReference = new WeakReference<>(sdcardSpeaceWaringTipDialog);
            }
            return;
        }
        // A referenced progress dialog means a download is already under way, so no new tip is
        // shown.
        if (downloadProgressDialogWeakReference != null && downloadProgressDialogWeakReference.get() != null) {
            return;
        }
        if (downloadProgressDialogWeakReference != null && downloadProgressDialogWeakReference.get() != null) {
            return;
        }

        // Prevents stacking a second update tip on one that is still referenced.
        if (updateTipDialogWeakReference != null && updateTipDialogWeakReference.get() != null) {
            return;
        }
        Flog.w(TAG, "startUpdate show updateTipdialog");
        // The tip is built with the APK-mode handler from the factory, the same mode
        // UpgradeDelegate routes here.
        UpdateTipDialog updateTipdialog = new UpdateTipDialog(UpgradeHandlerFactory.create(UpgradeMode.APK.getMode()));
        updateTipdialog.show();
        updateTipDialogWeakReference = new WeakReference<>(updateTipdialog);
    }

    @Override
    public void onApkDownloadComplete(VersionInfo versionInfo) {
        // The completion report is skipped for null info. Size and force are sent as strings.
        if (versionInfo != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("url", versionInfo.getUrl());
            params.put("size", versionInfo.getSize() + "");
            params.put("force", versionInfo.isForce() + "");
            ToolsReport.report("kwai_update_download_complete", params);
        }
        // When a progress dialog is showing, it is closed and its reference cleared, and
        // installation starts at once. An install tip is still shown below unless one is already
        // referenced.
        if (downloadProgressDialogWeakReference != null && downloadProgressDialogWeakReference.get() != null) {
            downloadProgressDialogWeakReference.get().dismiss();
            downloadProgressDialogWeakReference.clear();
            //下载完成 前往安装
            AllInApkUpgradeClient.gotoInstallApk(KwaiUtil.getMainActivity());

        }

        if (downloadCompleteInstallTipDialogWeakReference != null && downloadCompleteInstallTipDialogWeakReference.get() != null) {
            return;
        }
        DownloadCompleteInstallTipDialog downloadCompleteInstallTipDialog = new DownloadCompleteInstallTipDialog(KwaiUtil.getMainActivity()).setVersionInfo(versionInfo, this);
        downloadCompleteInstallTipDialogWeakReference = new WeakReference<>(downloadCompleteInstallTipDialog);
        downloadCompleteInstallTipDialog.show();
    }

    @Override
    public void onDownloadWaiting() {
        // Waiting, progress and failure events update the progress dialog only if one is
        // referenced; otherwise they are dropped.
        if (downloadProgressDialogWeakReference != null && downloadProgressDialogWeakReference.get() != null) {
            downloadProgressDialogWeakReference.get().downloadPending();
        }
    }

    @Override
    public void onDownloadProgress(int progress) {
        if (downloadProgressDialogWeakReference != null && downloadProgressDialogWeakReference.get() != null) {
            downloadProgressDialogWeakReference.get().updateProgress(progress);
        }
    }

    @Override
    public void onDownloadFaild() {
        if (downloadProgressDialogWeakReference != null && downloadProgressDialogWeakReference.get() != null) {
            downloadProgressDialogWeakReference.get().downloadFailed();
        }
    }

    //前往下載APK
    public void gotoDownloadApk(VersionInfo versionInfo) {

        // Null info does nothing. Otherwise the tip is closed and a progress dialog is created
        // before the download starts, so the first progress events find a dialog to update.
        if (versionInfo == null) {
            return;
        }
        if (updateTipDialogWeakReference != null && updateTipDialogWeakReference.get() != null) {
            updateTipDialogWeakReference.get().dismiss();
            updateTipDialogWeakReference.clear();

        }

        if (downloadProgressDialogWeakReference == null || downloadProgressDialogWeakReference.get() == null) {
            DownloadProgressDialog downloadProgressDialog = new DownloadProgressDialog();
            downloadProgressDialog.show(versionInfo, KwaiUtil.getMainActivity(), this);
            downloadProgressDialogWeakReference = new WeakReference<>(downloadProgressDialog);
        }
        AllInApkUpgradeClient.gotoDownloadApk(KwaiUtil.getMainActivity());
    }

    public void gotoMarket(VersionInfo versionInfo) {
        Flog.d(TAG, "gotoMarket");
        if (versionInfo == null) {
            return;
        }

        // Needs both an activity and a target package name; either one missing only logs and
        // returns.
        Activity activity = KwaiUtil.getMainActivity();
        if (activity == null) {
            Flog.e(TAG, "gotoMarket error: KwaiUtil.getMainActivity() is null");
            return;
        }
        if (TextUtils.isEmpty(versionInfo.packageName)) {
            Flog.e(TAG, "versionInfo.packageName is empty");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + versionInfo.packageName));
            intent.setPackage("com.android.vending");
            // resolveActivity checks that some app can open the intent. The Play Store app is
            // tried first, then the web store page in any handler, and a toast is shown when
            // neither resolves.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + versionInfo.packageName));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                } else {

                    Toast.makeText(activity, "You don't have google market, not even a browser!", Toast.LENGTH_SHORT).show();
                }
            }
            // The jump report is sent after any of the three branches, including the toast one. It
            // pairs the update trace id with the upgrade type held by UpgradeDelegate.
            HashMap<String, Object> params = new HashMap<>();
            params.put("traceId", TraceIdManager.getInstance().getUpdateTraceId());
            params.put("type", UpgradeDelegate.getCurrVersionInfo().getUpgradeType());
            ToolsReport.report("allin_sdk_update_jump", params);

        } catch (Exception e) {
            e.printStackTrace();
            // A failed launch sends a separate error report carrying the exception message, the
            // same trace id and the same type.
            HashMap<String, Object> params = new HashMap<>();
            params.put("errorMsg", e.getMessage());
            params.put("traceId", TraceIdManager.getInstance().getUpdateTraceId());
            params.put("type", UpgradeDelegate.getCurrVersionInfo().getUpgradeType());
            ToolsReport.report("allin_sdk_update_jump_error", params);
            Flog.e(TAG, e.getMessage());

        }


    }

    @Override
    public void onForceUpgradeFailNoStorePermission(VersionInfo versionInfo) {

    }
    //前往安装APK

    public void gotoInstallApk(VersionInfo versionInfo) {
        // The progress dialog is closed before installing, so it cannot stay over the install tip.
        if (downloadProgressDialogWeakReference != null && downloadProgressDialogWeakReference.get() != null) {
            downloadProgressDialogWeakReference.get().dismiss();
            downloadProgressDialogWeakReference.clear();
        }

        if (downloadCompleteInstallTipDialogWeakReference != null && downloadCompleteInstallTipDialogWeakReference.get() != null) {
        } else {
            // Falls back to the last tracked activity when no main activity is available. If
            // neither exists, no tip is shown, but installation is still requested below.
            Activity activity = KwaiUtil.getMainActivity();
            if (activity == null) {
                activity = ActivityLifeCycleManager.ins().getLastActivity();
            }
            if (activity != null) {
                DownloadCompleteInstallTipDialog downloadCompleteInstallTipDialog = new DownloadCompleteInstallTipDialog(activity).setVersionInfo(versionInfo, this);
                downloadCompleteInstallTipDialogWeakReference = new WeakReference<>(downloadCompleteInstallTipDialog);
                downloadCompleteInstallTipDialog.show();
            }
        }
        AllInApkUpgradeClient.gotoInstallApk(KwaiUtil.getMainActivity());
    }

    //取消下载APK
    public void cancelDownloadApk() {
        // Clearing the references makes later checks treat these dialogs as gone, so a later
        // onApkNeedDownload or gotoDownloadApk can create fresh ones.
        if (sdcardSpeaceWaringTipDialogWeakReference != null && sdcardSpeaceWaringTipDialogWeakReference.get() != null) {
            sdcardSpeaceWaringTipDialogWeakReference.clear();
        }
        if (updateTipDialogWeakReference != null && updateTipDialogWeakReference.get() != null) {
            updateTipDialogWeakReference.clear();
        }
        if (downloadProgressDialogWeakReference != null && downloadProgressDialogWeakReference.get() != null) {
            downloadProgressDialogWeakReference.clear();
        }
        AllInApkUpgradeClient.cancelGotoDownloadApk(KwaiUtil.getMainActivity());
    }

    //取消安装APK
    public void cancelInstallApk() {
        // The install tip reference is cleared in the same way, so a later completion or install
        // request creates a new tip.
        if (downloadCompleteInstallTipDialogWeakReference != null && downloadCompleteInstallTipDialogWeakReference.get() != null) {
            downloadCompleteInstallTipDialogWeakReference.clear();
        }
        AllInApkUpgradeClient.cancelGotoInstallApk(KwaiUtil.getMainActivity());

    }
}
