/*
 * Builds a bottom-sheet dialog of share targets each time show runs. The constructor copies the
 * key list; show inflates the layout, adds one item per key through createItem, and fits the
 * window to the bottom edge at full width. Tapping an item closes the sheet and then hands its key
 * to the listener; cancel or a tap outside only closes it. dismiss can be called at any time: it
 * closes only a dialog that is showing and always drops the reference.
 */
package com.teltatra.sdk.allin.internaltools.webview.base.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.internaltools.webview.base.listener.WebViewShareItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet of the game web view listing the share targets the game configured (layout
 * allin_teltatra_webview_share_dialog: items go into share_content, cancel_tv closes). Known keys
 * get their icon and label: wechat, friend (moments), qq, qzone, weibo, fb, line, kwai; any other
 * key is shown as its own text. A tap hands the key to the listener and closes the sheet.
 */
public class WebViewShareDialog {

    private static final String TAG = "WebViewShareDialog";

    /**
     * key, label string, icon drawable
     */
    private static final String[][] TARGETS = {
            {"wechat", "allin_teltatra_webview_kwai_wechat", "allin_teltatra_webview_btn_sharewx_narmal"},
            {"friend", "allin_teltatra_webview_kwai_friend", "allin_teltatra_webview_btn_sharepyq_narmal"},
            {"qq", "allin_teltatra_webview_kwai_qq", "allin_teltatra_webview_btn_shareqq_narmal"},
            {"qzone", "allin_teltatra_webview_kwai_qzone", "allin_teltatra_webview_btn_shareqzone_narmal"},
            {"weibo", "allin_teltatra_webview_kwai_weibo", "allin_teltatra_webview_btn_sharewb_narmal"},
            {"fb", "allin_teltatra_webview_kwai_fb", "allin_teltatra_webview_btn_sharefb_narmal"},
            {"line", "allin_teltatra_webview_kwai_line", "allin_teltatra_webview_btn_shareline_narmal"},
            {"kwai", "allin_teltatra_webview_kwai_share", "allin_teltatra_btn_shareks_narmal"},
    };

    private final Activity mActivity;
    private final List<String> mShareKeys;
    private final WebViewShareItemClickListener mListener;
    private Dialog mDialog;

    public WebViewShareDialog(Activity activity, List<String> shareKeys, WebViewShareItemClickListener listener) {
        mActivity = activity;
        // The copy keeps later changes to the caller's list out of the sheet; a null list gives an
        // empty one, so the sheet shows only the cancel text.
        mShareKeys = shareKeys == null ? new ArrayList<String>() : new ArrayList<>(shareKeys);
        mListener = listener;
    }

    public void show() {
        // When NoneUtil does not accept the activity, no dialog is built and mDialog keeps its old
        // value.
        if (!NoneUtil.isValidActivity(mActivity)) {
            Flog.e(TAG, "no activity to show the share dialog");
            return;
        }
        View view = mActivity.getLayoutInflater().inflate(ResUtil.getLayout(mActivity, "allin_teltatra_webview_share_dialog"), null);
        LinearLayout content = view.findViewById(ResUtil.getId(mActivity, "share_content"));
        TextView cancelTv = view.findViewById(ResUtil.getId(mActivity, "cancel_tv"));
        cancelTv.setText(LanguageUtil.getString(mActivity, "allin_teltatra_webview_cancel_share"));
        // Cancel only closes the sheet; the listener is not told.
        cancelTv.setOnClickListener(v -> dismiss());
        // Items follow the list order, and a key listed twice gives two items.
        for (final String key : mShareKeys) {
            content.addView(createItem(key));
        }

        mDialog = new Dialog(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        // Android needs window features requested before content is set, so this has to precede
        // setContentView.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
        // A tap outside closes the sheet like cancel, without calling the listener.
        mDialog.setCanceledOnTouchOutside(true);
        Window window = mDialog.getWindow();
        if (window != null) {
            // The transparent background lets the layout draw its own; bottom gravity and a
            // full-width, content-high size make it a bottom sheet.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Cleared even when the dialog was already gone, so a later dismiss does nothing.
        mDialog = null;
    }

    private View createItem(final String key) {
        // Key matching ignores case: "WeChat" finds the wechat row and gets that row's label
        // string and icon, while "twitter" matches nothing and keeps its own text with the generic
        // share icon; a row whose label string comes back empty also falls back to the key.
        String label = key;
        String icon = "allin_teltatra_webview_btn_share_normal";
        for (String[] target : TARGETS) {
            if (target[0].equalsIgnoreCase(key)) {
                String text = LanguageUtil.getString(mActivity, target[1]);
                label = text.isEmpty() ? key : text;
                icon = target[2];
                break;
            }
        }
        float density = mActivity.getResources().getDisplayMetrics().density;
        LinearLayout item = new LinearLayout(mActivity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        // Sizes are in dp: at density 2.0 the 8 dp padding is 16 px and the 44 dp icon is 88 px
        // square.
        int padding = (int) (8 * density);
        item.setPadding(padding, padding, padding, padding);

        ImageView iconIv = new ImageView(mActivity);
        int iconId = ResUtil.getDrawable(mActivity, icon);
        // The check treats 0 as no such drawable; the icon view then stays blank but still takes
        // its 44 dp square, so labels stay aligned.
        if (iconId != 0) {
            iconIv.setImageResource(iconId);
        }
        int size = (int) (44 * density);
        item.addView(iconIv, new LinearLayout.LayoutParams(size, size));

        TextView labelTv = new TextView(mActivity);
        labelTv.setText(label);
        labelTv.setTextColor(Color.DKGRAY);
        labelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        labelTv.setGravity(Gravity.CENTER);
        item.addView(labelTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        item.setOnClickListener(v -> {
            // The sheet closes before the listener runs, and the listener gets the key exactly as
            // the game listed it, not the table's lower-case form.
            dismiss();
            if (mListener != null) {
                mListener.onClick(key);
            }
        });
        return item;
    }
}
