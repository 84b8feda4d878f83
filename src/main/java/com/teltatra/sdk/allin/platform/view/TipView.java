/*
 * Shows one message over the game, taken from the bundle under KEY_MESSAGE. A tap anywhere on it
 * or the back key closes it, and no result is reported.
 */
package com.teltatra.sdk.allin.platform.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;

/**
 * A tip over the game with the server's message (the pay limit's reason); a tap or the back key
 * closes it.
 */
public class TipView extends KwaiFrameView {

    public static final String KEY_MESSAGE = "message";

    private final String message;

    public TipView(Bundle bundle) {
        super(bundle);
        // A null bundle or a missing key gives an empty message, so initView sets empty text
        // rather than null.
        message = bundle == null ? "" : bundle.getString(KEY_MESSAGE, "");
    }

    @Override
    protected View onCreateRootView() {
        return LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(getActivity(), "allin_teltatra_platform_wrapper_tip_view"), null);
    }

    @Override
    protected void initView() {
        TextView tip = (TextView) getRootView().findViewById(ResUtil.getId(getActivity(), "tip_tv"));
        tip.setText(message);
        // The listener is on the root view, so a tap anywhere on the tip closes it.
        getRootView().setOnClickListener(v -> finish());
    }

    @Override
    protected void onBackPressed() {
        finish();
    }

    @Override
    protected String groupId() {
        return "dialog";
    }

    @Override
    protected String viewId() {
        return "allin_platform_tip_view";
    }
}
