/*
 * Shows an indeterminate spinner as a KwaiFrameView layer over an activity. show() stores the
 * cancelable flag in the params Bundle and hands a new view to KwaiFrameViewManager, which sets
 * the activity before it calls onCreateRootView. Every instance has the same group and view id, so
 * showing one replaces any loading view already shown. The default modal layer takes touches meant
 * for the activity, and a back press closes the spinner only when it is cancelable.
 */
package com.teltatra.sdk.allin.base.allinbase.views.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;

/**
 * A spinner over the activity that blocks its touches while the SDK waits, e.g. during payment.
 */
public class LoadingView extends KwaiFrameView {
    private static final String KEY_CANCELABLE = "cancelable";

    public LoadingView(Bundle bundle) {
        super(bundle);
    }

    /**
     * Shows a new loading view over activity. When cancelable, back removes it.
     */
    public static LoadingView show(Activity activity, boolean cancelable) {
        Bundle bundle = new Bundle();
        // onBackPressed reads this flag back through getParams(); a missing flag counts as false.
        bundle.putBoolean(KEY_CANCELABLE, cancelable);
        LoadingView loadingView = new LoadingView(bundle);
        KwaiFrameViewManager.getInstance().add(activity, loadingView);
        return loadingView;
    }

    public void removeSelf() {
        finish();
    }

    @Override
    protected View onCreateRootView() {
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        return progressBar;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void onBackPressed() {
        Bundle params = getParams();
        // When the view is not cancelable, the press is still used up, because the manager reports
        // a back press as handled whatever this method does.
        if (params != null && params.getBoolean(KEY_CANCELABLE, false)) {
            finish();
        }
    }

    @Override
    protected int backgroundColor() {
        // A lighter shade than the default layer colour.
        return Color.parseColor("#66000000");
    }

    @Override
    protected String groupId() {
        return "loading";
    }

    @Override
    protected String viewId() {
        return "allin_loading_view";
    }
}
