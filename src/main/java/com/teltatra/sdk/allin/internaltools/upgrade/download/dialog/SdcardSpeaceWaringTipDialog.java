/*
 * Warns that free space in the app's files folder is below the APK size, and lets the user check
 * again. The caller constructs it with an activity, passes the release and listener through
 * setVersionInfo, then calls show(). Continue reads the free space again: while it is still short,
 * the text is refreshed and the dialog stays open; once it is enough, the dialog closes as a
 * system dismiss and the listener's onApkNeedDownload receives the release. The frame comes from
 * DownloadProgressDialog.createDialog, and closing an optional update with the close button or
 * back calls cancelDownloadApk.
 */
package com.teltatra.sdk.allin.internaltools.upgrade.download.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.interfaces.SingleClickListener;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.internaltools.KwaiUtil;
import com.teltatra.sdk.allin.internaltools.upgrade.download.AllInApkUpgradeClient;
import com.teltatra.sdk.allin.internaltools.upgrade.download.DefaultApkUpgradeListener;
import com.teltatra.sdk.allin.internaltools.upgrade.download.VersionInfo;

/**
 * Shown instead of the update tip when there is less free space than the APK needs (layout
 * allin_teltatra_update_tip_alert_dialog). "Continue" checks the space again and goes on to the
 * update tip once it is enough; closing an optional update ends the upgrade.
 */
public class SdcardSpeaceWaringTipDialog {

    private static final String TAG = "SdcardSpeaceWaringTip";

    private final Activity mActivity;
    private Dialog mDialog;
    private TextView mTipTv;
    private VersionInfo mVersionInfo;
    private DefaultApkUpgradeListener mListener;
    private boolean mDismissBySystem;

    public SdcardSpeaceWaringTipDialog(Activity activity) {
        mActivity = activity;
    }

    /**
     * Call before show(); without it the size reads as 0 and the dialog counts as optional.
     */
    public void setVersionInfo(VersionInfo versionInfo, DefaultApkUpgradeListener listener) {
        mVersionInfo = versionInfo;
        mListener = listener;
    }

    public void show() {
        // Reset on each show, so only the flow's own dismiss skips the cancel.
        mDismissBySystem = false;
        if (!NoneUtil.isValidActivity(mActivity)) {
            Flog.e(TAG, "no activity to show the storage warning");
            return;
        }
        View view = mActivity.getLayoutInflater().inflate(ResUtil.getLayout(mActivity, "allin_teltatra_update_tip_alert_dialog"), null);
        mTipTv = view.findViewById(ResUtil.getId(mActivity, "tip_tv"));
        TextView continueTv = view.findViewById(ResUtil.getId(mActivity, "bottom_tv"));
        ImageView closeIv = view.findViewById(ResUtil.getId(mActivity, "close_btn"));

        updateText();
        continueTv.setText(LanguageUtil.getString(mActivity, "allin_teltatra_continue_download"));
        continueTv.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                // Example: a size of 80,000,000 bytes with 50,000,000 free keeps the dialog open
                // with refreshed figures; with 100,000,000 free the flow goes on.
                long size = mVersionInfo == null ? 0 : mVersionInfo.getSize();
                if (AllInApkUpgradeClient.getSdcardFreeSpace() < size) {
                    updateText();
                    return;
                }
                // Dismissed as a system close before the listener is called, so the dismiss
                // callback does not cancel the download that is about to start.
                dismissBySystem();
                if (mListener != null) {
                    mListener.onApkNeedDownload(mVersionInfo);
                }
            }
        });

        boolean force = mVersionInfo != null && mVersionInfo.isForce();
        mDialog = DownloadProgressDialog.createDialog(mActivity, view, closeIv, force, () -> {
            if (!mDismissBySystem && mListener != null) {
                mListener.cancelDownloadApk();
            }
        });
        mDialog.show();
    }

    /**
     * Fills the tip with the needed size and the free size, each formatted by
     * KwaiUtil.getFileSizeStr; an id of 0 leaves the tip empty. It needs mTipTv, so it runs only
     * after the layout is inflated.
     */
    private void updateText() {
        long size = mVersionInfo == null ? 0 : mVersionInfo.getSize();
        int id = ResUtil.getString(mActivity, "allin_teltatra_sdcard_space_notenough");
        mTipTv.setText(id == 0 ? "" : mActivity.getString(id, KwaiUtil.getFileSizeStr(size),
                KwaiUtil.getFileSizeStr(AllInApkUpgradeClient.getSdcardFreeSpace())));
    }

    private void dismissBySystem() {
        mDismissBySystem = true;
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
