package com.teltatra.sdk.allin.plugin.permission.internal.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;

/**
 * The permission plugin's own dialogs: the explanation shown before the system asks, and the
 * guide to the settings page after a permanent denial. Each answers its listener once: confirm
 * for the positive button, cancel for the negative button, the close icon or back.
 */
public class PermissionViewManager {

    private static final String TAG = "PermissionViewManager";

    private static final PermissionViewManager sInstance = new PermissionViewManager();

    public static PermissionViewManager getInstance() {
        return sInstance;
    }

    private PermissionViewManager() {
    }

    /**
     * Explains why the permission is needed; confirm goes on to the system request.
     */
    public void showRequestPermissionView(Activity activity, String desc, OnBehaviorListener listener) {
        show(activity, "allin_teltatra_dialog_request_permission", "allin_permission_dialog_tv_permission_desc",
                desc, "allin_teltatra_permission_dialog_sure", listener);
    }

    /**
     * Asks the user to grant the permission in the settings; confirm opens them.
     */
    public void showGuideToSettingsView(Activity activity, String desc, OnBehaviorListener listener) {
        show(activity, "allin_teltatra_dialog_guide_to_settings", "allin_permission_dialog_tv_guide_to_settings",
                desc, "allin_teltatra_permission_dialog_go_to_settings", listener);
    }

    private void show(final Activity activity, final String layout, final String descId, final String desc,
                      final String okText, final OnBehaviorListener listener) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (!NoneUtil.isValidActivity(activity)) {
                    Flog.e(TAG, "no activity to show " + layout);
                    if (listener != null) {
                        listener.onCancel();
                    }
                    return;
                }
                try {
                    showDialog(activity, layout, descId, desc, okText, listener);
                } catch (Exception e) {
                    Flog.e(TAG, "show " + layout + " failed", e);
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            }
        });
    }

    private void showDialog(Activity activity, String layout, String descId, String desc, String okText,
                            final OnBehaviorListener listener) {
        View view = activity.getLayoutInflater().inflate(ResUtil.getLayout(activity, layout), null);
        TextView titleTv = view.findViewById(ResUtil.getId(activity, "allin_permission_dialog_tv_title"));
        TextView descTv = view.findViewById(ResUtil.getId(activity, descId));
        TextView okTv = view.findViewById(ResUtil.getId(activity, "allin_permission_dialog_btn_ok"));
        TextView cancelTv = view.findViewById(ResUtil.getId(activity, "allin_permission_dialog_btn_cancel"));
        View closeIv = view.findViewById(ResUtil.getId(activity, "allin_permission_dialog_iv_close"));

        titleTv.setText(LanguageUtil.getString(activity, "allin_teltatra_permission_dialog_title"));
        if (!TextUtils.isEmpty(desc)) {
            descTv.setText(desc);
        }
        okTv.setText(LanguageUtil.getString(activity, okText));
        cancelTv.setText(LanguageUtil.getString(activity, "allin_teltatra_permission_dialog_cancel"));

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The first answer wins; dismissing afterwards reports nothing more.
        final boolean[] answered = new boolean[1];
        final Runnable confirm = new Runnable() {
            @Override
            public void run() {
                if (!answered[0]) {
                    answered[0] = true;
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onConfirm();
                    }
                }
            }
        };
        final Runnable cancel = new Runnable() {
            @Override
            public void run() {
                if (!answered[0]) {
                    answered[0] = true;
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            }
        };
        okTv.setOnClickListener(v -> confirm.run());
        cancelTv.setOnClickListener(v -> cancel.run());
        if (closeIv != null) {
            closeIv.setOnClickListener(v -> cancel.run());
        }
        dialog.setOnCancelListener(d -> cancel.run());
        dialog.show();
    }
}
