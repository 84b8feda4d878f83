/*
 * Builds the SDK's exit confirmation over the game from a layout and strings looked up by resource
 * name. Confirming closes the view and answers 1. The cancel button and the back key share one
 * path that closes it and answers 10001.
 */
package com.teltatra.sdk.allin.platform.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;
import com.teltatra.sdk.allin.platform.PlatformCallback;

/**
 * The SDK's exit dialog over the game: "sure" answers exit with 1, "cancel" or the back key with
 * 10001. The game ends itself on 1.
 */
public class ExitGameView extends KwaiFrameView {

    public ExitGameView(Bundle bundle) {
        super(bundle);
    }

    @Override
    protected View onCreateRootView() {
        return LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(getActivity(), "allin_teltatra_dialog_exit_game"), null);
    }

    @Override
    protected void initView() {
        View root = getRootView();
        TextView title = (TextView) root.findViewById(ResUtil.getId(getActivity(), "tv_dialog_title"));
        TextView message = (TextView) root.findViewById(ResUtil.getId(getActivity(), "tv_dialog_message"));
        TextView ok = (TextView) root.findViewById(ResUtil.getId(getActivity(), "tv_dialog_ok"));
        TextView cancel = (TextView) root.findViewById(ResUtil.getId(getActivity(), "tv_dialog_cancel"));
        title.setText(ResUtil.getString(getActivity(), "allin_teltatra_exit_dialog_kwai_title"));
        message.setText(ResUtil.getString(getActivity(), "allin_teltatra_exit_dialog_kwai_exitapp"));
        ok.setText(ResUtil.getString(getActivity(), "allin_teltatra_exit_dialog_kwai_sure"));
        cancel.setText(ResUtil.getString(getActivity(), "allin_teltatra_exit_dialog_kwai_cancel"));
        // finish runs before the callback, so the dialog is already closed when the game gets 1
        // and may end itself.
        ok.setOnClickListener(v -> {
            finish();
            PlatformCallback.getInstance().exitCallback(1, "确认退出");
        });
        cancel.setOnClickListener(v -> cancelExit());
    }

    /**
     * Shared by the cancel button and the back key, so both close the view and give the same
     * answer, 10001.
     */
    private void cancelExit() {
        finish();
        PlatformCallback.getInstance().exitCallback(10001, "取消退出");
    }

    @Override
    protected void onBackPressed() {
        cancelExit();
    }

    /**
     * TipView uses the same group, "dialog".
     */
    @Override
    protected String groupId() {
        return "dialog";
    }

    @Override
    protected String viewId() {
        return "allin_exit_game_dialog";
    }
}
