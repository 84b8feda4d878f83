/*
 * A deprecated welcome-toast variant that reuses the global toast layout and replaces its
 * container background with a drawable. The bundle's "message" is shown as white, centered text.
 * Unlike ToastView it never caps the width, and it is placed top-center, offset by a dimen
 * resource.
 */
package com.teltatra.sdk.allin.base.allinbase.views.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;

@Deprecated
public class WelToastView extends KwaiFrameView {

    /**
     * Kept so initView can read the message after construction.
     */
    private final Bundle bundle;

    public WelToastView(Bundle bundle) {
        super(bundle);
        this.bundle = bundle;
    }

    @Override
    protected void initView() {
        LinearLayout linearLayout = (LinearLayout) getRootView().findViewById(ResUtil.getId(getActivity(), "ll_toast"));
        // Replaces whatever background the shared layout gives ll_toast.
        linearLayout.setBackgroundResource(ResUtil.getDrawable(getActivity(), "allin_teltatra_welcome_toast_bg"));
        TextView toast_message = (TextView) getRootView().findViewById(ResUtil.getId(getActivity(), "toast_message"));
        ViewGroup.LayoutParams params = toast_message.getLayoutParams();
        // A missing key gives an empty string.
        String message = bundle.getString("message", "");
        // Always wraps content, so a long message is not limited to a fixed width here.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        toast_message.setGravity(Gravity.CENTER);
        toast_message.setLayoutParams(params);
        // White text set in code; the layout's own text colour is overridden.
        toast_message.setTextColor(Color.WHITE);
        toast_message.setText(message);
    }

    @Override
    protected View onCreateRootView() {
        return LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(getActivity(), "allin_teltatra_global_toast_layout"), null);
    }

    /**
     * Empty, so back presses are ignored by this view.
     */
    @Override
    protected void onBackPressed() {

    }

    @Override
    protected String groupId() {
        // Differs from ToastView's "toast" and "global_toast", so the two views carry distinct
        // identifiers.
        return "weltoast";
    }

    @Override
    protected String viewId() {
        return "global_weltoast";
    }

    @Override
    protected int backgroundColor() {
        return Color.WHITE;
    }

    @Override
    protected int gravity() {
        // Centered horizontally and pinned to the top; getMarginTop supplies the distance from
        // that edge.
        return Gravity.CENTER_HORIZONTAL|Gravity.TOP;
    }

    @Override
    protected int getMarginTop() {
        // getDimensionPixelSize rounds the dimen to whole pixels, so the offset follows whatever
        // density qualifiers define allin_teltatra_153px.
        return getActivity().getResources().getDimensionPixelSize(ResUtil.getDimen(getActivity(), "allin_teltatra_153px"));
    }
}
