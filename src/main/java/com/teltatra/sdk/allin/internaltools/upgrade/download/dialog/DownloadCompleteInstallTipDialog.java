/*
 * Shows the install prompt once an upgrade package has finished downloading, and passes the user's
 * choice to a DefaultApkUpgradeListener. setVersionInfo supplies the version data and the
 * listener, which show() and its click handlers read. show() inflates the layout, reports a show
 * event and sets up the install button. When the version is forced the dialog cannot be cancelled;
 * otherwise taps on the root view, the back key and outside touches can close it. Any dismissal
 * not started by dismiss() calls cancelInstallApk on the listener.
 */
package com.teltatra.sdk.allin.internaltools.upgrade.download.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.core.utils.ResourceManager;
import com.teltatra.sdk.allin.internaltools.ToolsReport;
import com.teltatra.sdk.allin.internaltools.upgrade.download.DefaultApkUpgradeListener;
import com.teltatra.sdk.allin.internaltools.upgrade.download.VersionInfo;

import java.util.HashMap;

public class DownloadCompleteInstallTipDialog {

    private Activity activity;
    private Dialog alertDialog;

    private TextView tipTv;
    private ImageView closeIv;
    private TextView gotoInstallTv;

    private VersionInfo versionInfo;

    private DefaultApkUpgradeListener listener;

    /**
     * Set by dismiss() and cleared by show(). While it is true, the dismiss listener does not call
     * cancelInstallApk.
     */
    private boolean dimissBySystem;

    public DownloadCompleteInstallTipDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Call this before show(). show() reads both fields for its report, tip text and cancel mode,
     * and the click handlers read them again at click time. With a null versionInfo, no events are
     * reported, the tip text stays as laid out and no cancel handling is set up.
     */
    public DownloadCompleteInstallTipDialog setVersionInfo(VersionInfo versionInfo, DefaultApkUpgradeListener listener) {
        this.versionInfo =versionInfo;
        this.listener = listener;
        return this;
    }

    public DownloadCompleteInstallTipDialog show(){
        // Reset for each new dialog, so that a user close of this one is again treated as a
        // cancel.
        dimissBySystem = false;

        View view =activity.getLayoutInflater().inflate(ResUtil.getLayout(activity,"allin_teltatra_update_tip_alert_dialog"), null);
        gotoInstallTv = view.findViewById(ResUtil.getId(activity,"bottom_tv"));
        tipTv = view.findViewById(ResUtil.getId(activity,"tip_tv"));
        closeIv = view.findViewById(ResUtil.getId(activity,"close_btn"));

        // 设置文案
        gotoInstallTv.setText(ResourceManager.getString(activity,"allin_teltatra_goto_install"));

        alertDialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        // This must come before setContentView, because Android requires window features to be
        // requested first.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(view);
        // Color 0 is fully transparent, so only the inflated layout's own background shows.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alertDialog.show();

        // 上报更新提示安装弹窗
        if (versionInfo != null){
            HashMap<String, Object> map = new HashMap<>();
            map.put("url", versionInfo.getUrl());
            map.put("size", versionInfo.getSize() + "");
            map.put("force", versionInfo.isForce() + "");
            ToolsReport.report("kwai_update_complete_dialog_show", map);
        }

        // 安装下载的包 点击
        gotoInstallTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 上报下载安装包 点击
                if (versionInfo != null){
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("url", versionInfo.getUrl());
                    map.put("size", versionInfo.getSize() + "");
                    map.put("force", versionInfo.isForce() + "");
                    ToolsReport.report("kwai_update_complete_dialog_install_click", map);
                }

                if (listener != null){
                    listener.gotoInstallApk(versionInfo);
                }
            }
        });

        if (versionInfo != null){
            // 更新安装包文案
            tipTv.setText(ResourceManager.getString(activity,"allin_teltatra_install_tip_message"));

            // A forced upgrade leaves installing as the only way forward: the back key, outside
            // touch and close icon are disabled, and the root click listener is cleared.
            if (versionInfo.isForce()) {
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                closeIv.setVisibility(View.GONE);
                view.setOnClickListener(null);
            } else {
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(true);
                closeIv.setVisibility(View.VISIBLE);
                // Taps on the root view that no child consumes land here; the install button has
                // its own listener and does not reach it.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 上报 取消 点击
                        if (versionInfo != null){
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("url", versionInfo.getUrl());
                            map.put("size", versionInfo.getSize() + "");
                            map.put("force", versionInfo.isForce() + "");
                            ToolsReport.report("kwai_update_complete_dialog_cancel_click", map);
                        }

                        // This dismissal runs the dismiss listener with dimissBySystem still
                        // false, so it ends in cancelInstallApk.
                        alertDialog.dismiss();
                    }
                });
            }
        }

        // dialog dismiss时，只有非系统dismiss时 才取消安装
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!dimissBySystem){
                    if (listener != null){
                        listener.cancelInstallApk();
                    }
                }
            }
        });

        return this;
    }

    public void dismiss(){
        dimissBySystem = true;

        // The dialog is cleared after dismissing so a repeat call does nothing. The flag is set
        // before this, so the dismiss listener sees it and skips cancelInstallApk.
        if (alertDialog != null){
            alertDialog.dismiss();
            alertDialog = null;
        }
    }


}
