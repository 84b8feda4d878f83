/*
 * Shows the upgrade prompt for the version info taken from UpgradeDelegate and routes its buttons
 * to the UpgradeModeHandler. show() inflates the layout by name into a dialog on the main
 * activity, reports the show, fills the tip text and wires the download button, close button and
 * dismiss/cancel listeners. The dismissBySystem flag separates two kinds of dismissal. A user
 * dismissal marks the upgrade as completed and cancels the handler, while a dismissal through
 * dismiss() skips both. When version info exists the dialog cannot be cancelled by back or outside
 * touch, and a forced upgrade hides the close button.
 */
package com.teltatra.sdk.allin.internaltools.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.interfaces.SingleClickListener;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.utils.ResourceManager;
import com.teltatra.sdk.allin.core.wrapper.track.TraceIdManager;
import com.teltatra.sdk.allin.internaltools.KwaiUtil;
import com.teltatra.sdk.allin.internaltools.ResourceUtil;
import com.teltatra.sdk.allin.internaltools.ToolsReport;
import com.teltatra.sdk.allin.internaltools.upgrade.download.UpdateManager;
import com.teltatra.sdk.allin.internaltools.upgrade.handler.UpgradeModeHandler;
import com.teltatra.sdk.allin.internaltools.upgrade.model.HttpVersionInfo;
import com.teltatra.sdk.allin.internaltools.upgrade.model.UpgradeMode;

import java.util.HashMap;
import java.util.Map;

/**
 * @describe 更新弹窗
 */
public class UpdateTipDialog {

    /**
     * Dialog
     */
    private Dialog alertDialog;
    /**
     * 关闭按钮
     */
    private ImageView closeIv;
    /**
     * 升级提示文案
     */
    private TextView tipTv;
    /**
     * 去下载文案
     */
    private TextView gotoDownloadTv;
    /**
     * 当前版本信息
     */
    private HttpVersionInfo versionInfo;

    /**
     * 升级相关Manager
     */
    private UpgradeModeHandler mHandler;

    /**
     * 是否由系统触发dismiss
     */
    private boolean dismissBySystem;


    public UpdateTipDialog(UpgradeModeHandler handler) {
        // The version info is read once here; changes made in the delegate later are not seen by
        // this dialog.
        versionInfo = UpgradeDelegate.getCurrVersionInfo();
        mHandler = handler;
    }


    public UpdateTipDialog show() {
        // The flag is reset on each show, so an earlier dismiss() cannot stop this showing's
        // dismiss listener from marking completion and cancelling the handler.
        dismissBySystem = false;
        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();

        int layoutId = ResourceManager.findLayoutByName(activity, "allin_teltatra_update_tip_alert_dialog");

        View view = activity.getLayoutInflater().inflate(layoutId, null);

        gotoDownloadTv = view.findViewById(ResUtil.getId(activity, "bottom_tv"));
        gotoDownloadTv.setText(ResourceManager.getString(activity, "allin_teltatra_goto_download"));
        tipTv = view.findViewById(ResUtil.getId(activity, "tip_tv"));
        closeIv = view.findViewById(ResUtil.getId(activity, "close_btn"));

        alertDialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(view);

        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        try {
            // If showing fails, the exception is printed, the show report is skipped, and the
            // remaining setup still runs.
            alertDialog.show();
            reportDialogShow();
        } catch (Exception e) {
            e.printStackTrace();
        }
        gotoDownloadTv.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                // startUpgrade runs on every click. Only the APK upgrade type closes the dialog,
                // and it does so through dismiss(), so onDismiss neither marks completion nor
                // cancels the handler. Other types leave the dialog open.
                mHandler.startUpgrade();
                if (versionInfo != null && versionInfo.getUpgradeType() == UpgradeMode.APK.getMode()) {
                    UpdateTipDialog.this.dismiss();
                }
            }
        });

        if (versionInfo != null) {
            if (TextUtils.isEmpty(versionInfo.getDescription())) {
                String size = "";
                // The size suffix is added only for a positive size when UpdateManager allows an
                // APK download. Otherwise the empty string is passed as the format argument.
                if (versionInfo.getSize() > 0 && UpdateManager.getInstance().getCanDownloadApk()) {
                    size = "(" + KwaiUtil.getFileSizeStr(versionInfo.getSize()) + ")";
                }

                String tip = activity.getResources().getString(ResourceUtil.getString(activity, "allin_teltatra_update_tip_message"), size);

                tipTv.setText(tip);
            } else {
                tipTv.setText(versionInfo.getDescription());
            }

            // Without version info these calls are skipped. The dialog then stays cancelable, and
            // a back press fires onCancel and then onDismiss.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            // 如果是强制更新，则不显示关闭按钮

            if (versionInfo.isForce()) {
                closeIv.setVisibility(View.GONE);
            } else {
                closeIv.setVisibility(View.VISIBLE);
                closeIv.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {

                        Map<String, Object> map = new HashMap<>();
                        map.put("traceId", TraceIdManager.getInstance().getUpdateTraceId());
                        ToolsReport.report("allin_sdk_update_cancel_click", map);
                        // dismissBySystem is still false here, so onDismiss marks the upgrade
                        // completed and cancels the handler. A plain dismiss does not fire
                        // onCancel, so the cancel event is reported in this listener.
                        alertDialog.dismiss();
                    }
                });
            }
        }
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only user-driven dismissals reach this branch: the close button, or a cancel
                // when the dialog is cancelable.
                if (!dismissBySystem) {
                    AllinDataManager.getInstance().setUpgradeCompletedStatus(true);
                    mHandler.cancel();
                }
            }
        });

        // onCancel fires only for a cancel, such as a back press while cancelable, and is followed
        // by onDismiss.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Map<String, Object> map = new HashMap<>();
                map.put("traceId", TraceIdManager.getInstance().getUpdateTraceId());
                ToolsReport.report("allin_sdk_update_cancel_click", map);
            }
        });


        return this;

    }

    /**
     * dismiss Dialog
     */
    public void dismiss() {
        // The flag must be set before alertDialog.dismiss(), because onDismiss reads it. show()
        // resets it.
        dismissBySystem = true;

        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            // After the field is nulled, further dismiss() calls only set the flag.
            alertDialog = null;
        }
    }

    private void reportDialogShow() {
        if (versionInfo == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // force is reported as "1" for a forced upgrade and "2" otherwise.
        map.put("force", versionInfo.isForce() ? "1" : "2");
        map.put("type", versionInfo.getUpgradeType());
        map.put("traceId", TraceIdManager.getInstance().getUpdateTraceId());
        ToolsReport.report("allin_sdk_update_show", map);
    }
}
