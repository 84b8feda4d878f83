/*
 * Shows a prompt asking the user to jump to an app market. It is built on a KwaiFrameView from a
 * Bundle that carries a jump key and one jump detail. The constructor takes the API listener from
 * the QuickJumpDelegate init config and prepares a JumpTypeDispatcher for that single detail.
 * initView fills the texts and wires the buttons. Every click first finishes the view, then
 * reports, dispatches or both, and passes a code to the API listener. The class is also the
 * dispatcher's callback: jump results are reported, and failures are also sent to the
 * QuickJumpListener with the wrapped key.
 */
package com.teltatra.sdk.allin.plugin.quickjump.logic;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.utils.res.LanguageUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;
import com.teltatra.sdk.allin.plugin.quickjump.JumpReport;
import com.teltatra.sdk.allin.plugin.quickjump.QuickJumpDelegate;
import com.teltatra.sdk.allin.plugin.quickjump.data.FunctionType;
import com.teltatra.sdk.allin.plugin.quickjump.data.QuickJumpConfigBean;
import com.teltatra.sdk.allin.plugin.quickjump.internal.InternalCallback;
import com.teltatra.sdk.allin.plugin.quickjump.internal.OnClickAppMarketListener;
import com.teltatra.sdk.allin.plugin.quickjump.internal.QuickJumpListener;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 应用市场跳转弹窗
 */
public class AppMarketFunction extends KwaiFrameView implements View.OnClickListener, InternalCallback<Void> {

    /**
     * 跳转key
     */
    private final String key;

    /**
     * api回调
     */
    private final OnClickAppMarketListener onClickAppMarketListener;

    /**
     * 跳转详情
     */
    private final QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean bean;

    /**
     * 跳转派发器
     */
    private final JumpTypeDispatcher dispatcher;

    /**
     * 回调
     */
    private QuickJumpListener listener;

    /**
     * 关闭按钮
     */
    private View btnClose;

    /**
     * 确认按钮
     */
    private TextView btnConfirm;

    /**
     * 取消按钮
     */
    private TextView btnCancel;


    public AppMarketFunction(Bundle bundle, QuickJumpListener listener) {
        super(bundle);
        // A missing "key" entry gives an empty string, not null, so reports and wrapperKey still
        // receive a string.
        key = bundle.getString("key", "");
        // If the bundle has no "bean" entry this is null, and the dispatcher is handed null.
        bean = bundle.getParcelable("bean");
        this.listener = listener;
        // Read once, here. onClick calls it with no null check, so the init config must supply a
        // listener before this view is built.
        onClickAppMarketListener = QuickJumpDelegate.getInstance().getInitConfig().getOnClickAppMarketListener();

        dispatcher = new JumpTypeDispatcher(key, FunctionType.APP_MARKET_JUMP.getType(), this);
        // The prompt is a single step, so the dispatcher is told there is no following item.
        dispatcher.setHasNext(false);
        dispatcher.setJumpDetailBean(bean);
    }

    @Override
    protected void initView() {
        String appName = QuickJumpDelegate.getInstance().getInitConfig().getAppName();
        // The localized title is a format pattern whose placeholder takes the app name from the
        // init config.
        String title = String.format(LanguageUtil.getString(getActivity(), "allin_teltatra_quick_jump_market_title"), appName);
        String content = LanguageUtil.getString(getActivity(), "allin_teltatra_quick_jump_market_msg");
        String confirmText = LanguageUtil.getString(getActivity(), "allin_teltatra_quick_jump_market_confirm");
        // Stays empty unless feedback is enabled. An empty value skips the block at 106, so the
        // cancel button and spacing keep the visibility the layout gives them.
        String cancelText = "";
        if (QuickJumpDelegate.getInstance().getInitConfig().isFeedBackEnable()) {
            cancelText = LanguageUtil.getString(getActivity(), "allin_teltatra_quick_jump_market_cancel");
        }

        TextView tvTitle = (TextView) getRootView().findViewById(ResUtil.getId(getActivity(), "dialog_title"));
        TextView tvContent = (TextView) getRootView().findViewById(ResUtil.getId(getActivity(), "dialog_message"));
        View viewSpacing = getRootView().findViewById(ResUtil.getId(getActivity(), "dialog_button_spacing"));
        btnClose = getRootView().findViewById(ResUtil.getId(getActivity(), "dialog_cancel_button"));
        btnConfirm = (TextView) getRootView().findViewById(ResUtil.getId(getActivity(), "dialog_positive_button"));
        btnCancel = (TextView) getRootView().findViewById(ResUtil.getId(getActivity(), "dialog_negative_button"));
        tvTitle.setText(title);
        tvContent.setText(content);
        btnConfirm.setText(confirmText);

        // Close and confirm are always wired. Cancel only gets this listener when it is made
        // visible below.
        btnClose.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        if (!TextUtils.isEmpty(cancelText)) {
            viewSpacing.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(cancelText);
            btnCancel.setOnClickListener(this);
        }
    }

    @Override
    protected View onCreateRootView() {
        return LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(getActivity(), "allin_teltatra_simple_tip_withouticon"), null);
    }

    @Override
    protected String groupId() {
        return "quick_jump";
    }

    @Override
    protected String viewId() {
        return "app_market";
    }

    @Override
    protected void onBackPressed() {
        // Back acts as the close button: the prompt closes and 0 is reported.
        onClick(btnClose);
    }

    @Override
    public void onClick(View v) {
        // Finishing comes before the branch, so any of the three buttons, or back, dismisses the
        // prompt whatever the dispatch or listener then does.
        finish();
        if (v == btnClose) {
            Map<String, Object> params = new HashMap<>();
            params.put("jumpkey", key);
            params.put("function_type", 2);
            // close_type 1 marks a close by the close button or back. The confirm and cancel
            // branches send no close report.
            params.put("close_type", 1);
            params.put("repeat_check", 2);
            JumpReport.report("allin_sdk_kwaijump_dialog_close", params);
            // Codes passed to the API listener are 0 for close or back, 1 for confirm and -1 for
            // cancel (feedback).
            onClickAppMarketListener.onClick(0, null);
        } else if (v == btnConfirm) {
            // Dispatch runs before the listener hears 1. The jump's outcome arrives later through
            // onSuccess or onFailure on this object.
            dispatcher.dispatch();
            onClickAppMarketListener.onClick(1, null);
        } else if (v == btnCancel) {
            onClickAppMarketListener.onClick(-1, null);
        }
    }

    @Override
    public void onSuccess(Void ss) {
        Map<String, Object> params = new HashMap<>();
        params.put("jumpkey", key);
        params.put("result", 1);
        JumpReport.report("allin_sdk_kwaijump_callback", params);
    }

    @Override
    public void onFailure(int code, String message) {
        // The failure is forwarded first and reported second, with the raw code as "result".
        listener.result(code, message, QuickJumpDelegate.wrapperKey(key));
        Map<String, Object> params = new HashMap<>();
        params.put("jumpkey", key);
        params.put("result", code);
        params.put("error_msg", message);
        JumpReport.report("allin_sdk_kwaijump_callback", params);
    }
}
