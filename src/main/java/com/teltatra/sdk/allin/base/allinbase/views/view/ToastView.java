/*
 * A deprecated KwaiFrameView that shows the bundle's "message" string in the shared global toast
 * layout. Long messages are wrapped at a width of about NUM characters. The root view is set to
 * immersive full-screen flags, and back presses are ignored.
 */
package com.teltatra.sdk.allin.base.allinbase.views.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;

@Deprecated
public class ToastView extends KwaiFrameView {

    /**
     * Kept so initView can read the message after construction.
     */
    private final Bundle bundle;

    public ToastView(Bundle bundle) {
        super(bundle);
        this.bundle = bundle;
    }

    /**
     * Message length above which the text width is capped rather than wrapped to content.
     */
    public static final int NUM = 20;

    @Override
    protected void initView() {
        TextView toast_message = (TextView) getRootView().findViewById(ResUtil.getId(getActivity(), "toast_message"));
        ViewGroup.LayoutParams params = toast_message.getLayoutParams();
        // A missing key gives an empty string, which shows as an empty toast.
        String message = bundle.getString("message", "");
        if (message.length() > NUM) {
            // The text size in pixels stands in for one character's width. The cast truncates the
            // size before multiplying: a size of 42.5px gives 42 * 20 = 840px, and longer text
            // wraps inside that width.
            params.width = (int) toast_message.getTextSize() * NUM;
        } else {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        toast_message.setLayoutParams(params);
        toast_message.setText(message);

        // Hides the status and navigation bars while the toast is shown; sticky immersion lets
        // swiped-in bars hide again.
        getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected View onCreateRootView() {
        return LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(getActivity(), "allin_teltatra_global_toast_layout"), null);
    }

    /**
     * Empty, so a back press while the toast is showing does nothing here.
     */
    @Override
    protected void onBackPressed() {

    }

    @Override
    protected String groupId() {
        return "toast";
    }

    @Override
    protected String viewId() {
        return "global_toast";
    }

    /**
     * White is returned to KwaiFrameView as this view's background colour.
     */
    @Override
    protected int backgroundColor() {
        return Color.WHITE;
    }



}
