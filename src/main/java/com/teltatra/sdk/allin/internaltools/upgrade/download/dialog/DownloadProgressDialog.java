/*
 * Shows and updates the download-progress dialog for one APK release, and supplies the shared
 * dialog frame that SdcardSpeaceWaringTipDialog also uses. show() inflates the views and opens the
 * dialog in its pending state; the download flow then calls updateProgress, downloadFailed or
 * downloadPending, and finally dismiss(). The mDismissBySystem flag separates a close by the flow
 * from a close by the user, and only a close by the user asks the listener to cancel the download.
 * The update methods do nothing until show() has inflated the views.
 */
package com.teltatra.sdk.allin.internaltools.upgrade.download.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.interfaces.SingleClickListener;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.internaltools.upgrade.download.DefaultApkUpgradeListener;
import com.teltatra.sdk.allin.internaltools.upgrade.download.VersionInfo;

/**
 * Progress of the APK download (layout allin_teltatra_downloading_dialog): waiting, the percent,
 * or the failure with "continue download". An optional update can be cancelled (cancel_tv, back);
 * a forced one cannot.
 */
public class DownloadProgressDialog {

    private static final String TAG = "DownloadProgressDialog";

    private Activity mActivity;
    private Dialog mDialog;
    private TextView mTipTv;
    private ProgressBar mProgressBar;
    private TextView mProgressTv;
    private TextView mContinueTv;
    private TextView mCancelTv;
    private VersionInfo mVersionInfo;
    private DefaultApkUpgradeListener mListener;

    /**
     * Set by dismiss(): the dialog was closed by the flow, not by the user.
     */
    private boolean mDismissBySystem;

    public DownloadProgressDialog() {
    }

    public void show(VersionInfo versionInfo, Activity activity, DefaultApkUpgradeListener listener) {
        mVersionInfo = versionInfo;
        mActivity = activity;
        mListener = listener;
        // Reset on each show, so a dismiss() from an earlier showing does not stop the next close
        // by the user from cancelling the download.
        mDismissBySystem = false;
        if (!NoneUtil.isValidActivity(activity)) {
            Flog.e(TAG, "no activity to show the download progress");
            return;
        }
        View view = activity.getLayoutInflater().inflate(ResUtil.getLayout(activity, "allin_teltatra_downloading_dialog"), null);
        mTipTv = view.findViewById(ResUtil.getId(activity, "tip_tv"));
        mProgressBar = view.findViewById(ResUtil.getId(activity, "progress_bar"));
        mProgressTv = view.findViewById(ResUtil.getId(activity, "progress_tv"));
        mContinueTv = view.findViewById(ResUtil.getId(activity, "bottom_tv"));
        mCancelTv = view.findViewById(ResUtil.getId(activity, "cancel_tv"));

        mProgressBar.setMax(100);
        mContinueTv.setText(LanguageUtil.getString(activity, "allin_teltatra_continue_download"));
        mContinueTv.setVisibility(View.GONE);
        mContinueTv.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                // Retry after a failure: hides the button, shows the pending text again and asks
                // the listener to start the download once more.
                mContinueTv.setVisibility(View.GONE);
                downloadPending();
                if (mListener != null) {
                    mListener.gotoDownloadApk(mVersionInfo);
                }
            }
        });
        // A missing release counts as optional, so the dialog can still be closed.
        boolean force = versionInfo != null && versionInfo.isForce();
        // Closed by the user (cancel, back): the download stops and an optional update ends.
        mDialog = createDialog(activity, view, mCancelTv, force, () -> {
            if (!mDismissBySystem && mListener != null) {
                mListener.cancelDownloadApk();
            }
        });
        // Starts with the pending text and an empty percent until the first updateProgress call.
        downloadPending();
        mDialog.show();
    }

    /**
     * The upgrade dialogs' frame (also SdcardSpeaceWaringTipDialog's): no title, transparent
     * background, not closed by an outside touch; closeView (hidden for a forced update) and, for
     * an optional one, back close it; onDismiss runs whenever it is dismissed.
     */
    static Dialog createDialog(Activity activity, View view, View closeView, boolean force, Runnable onDismiss) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        closeView.setVisibility(force ? View.GONE : View.VISIBLE);
        closeView.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Back is the cancel action of a Dialog, so a forced update disables it as well as hiding
        // the close view.
        dialog.setCancelable(!force);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Runs for every dismiss, whether by the user or by code; each caller decides through its
        // own flag whether it means a cancel.
        dialog.setOnDismissListener(d -> onDismiss.run());
        return dialog;
    }

    public void dismiss() {
        // Set before dismissing, because the dismiss listener that mDialog.dismiss() triggers must
        // already see the flag to skip cancelDownloadApk.
        mDismissBySystem = true;
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Dropping the reference makes a repeated dismiss() do nothing.
            mDialog = null;
        }
    }

    public void downloadPending() {
        // mTipTv is set only once show() has inflated the layout, so before that every update call
        // returns without effect.
        if (mTipTv == null) {
            return;
        }
        mTipTv.setText(LanguageUtil.getString(mActivity, "allin_teltatra_download_pendding"));
        mProgressTv.setText("");
    }

    public void updateProgress(int progress) {
        if (mTipTv == null) {
            return;
        }
        // Clamped to 0..100: for example, 130 shows 100% and -5 shows 0%.
        int value = Math.max(0, Math.min(100, progress));
        mProgressBar.setProgress(value);
        int id = ResUtil.getString(mActivity, "allin_teltatra_downloading_process");
        // A string id of 0 gives an empty tip; otherwise the resource is formatted with the
        // clamped percent.
        mTipTv.setText(id == 0 ? "" : mActivity.getString(id, value));
        mProgressTv.setText(value + "%");
        // Any progress after a failure hides the continue button again.
        mContinueTv.setVisibility(View.GONE);
    }

    public void downloadFailed() {
        if (mTipTv == null) {
            return;
        }
        mTipTv.setText(LanguageUtil.getString(mActivity, "allin_teltatra_download_fail"));
        // The bar and the percent keep their last values; only the tip and the retry button
        // change.
        mContinueTv.setVisibility(View.VISIBLE);
    }
}
