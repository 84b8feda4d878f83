package com.teltatra.sdk.allin.base.allinbase.views;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltatra.sdk.allin.base.allinbase.views.view.LoadingView;

/**
 * A view shown as a layer over an activity's window (dialogs, toasts, banners, web pages), managed
 * by KwaiFrameViewManager. It is not a View: the manager builds the layer when it is added, calling
 * onCreateRootView and then initView, so subclasses may set their fields after super(). The layer
 * fills the window with backgroundColor() and holds the root view placed by getLayoutParams().
 * Back presses reach onBackPressed; finish() removes the layer.
 */
public abstract class KwaiFrameView {

    private final Bundle mParams;
    private Activity mActivity;
    private View mRootView;
    private FrameLayout mLayerView;
    private boolean mFinished;
    private LoadingView mLoadingView;

    public KwaiFrameView(Bundle params) {
        mParams = params;
    }

    public Bundle getParams() {
        return mParams;
    }

    /**
     * The activity this view was added to; null before add().
     */
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * The view made by onCreateRootView; null before add().
     */
    public View getRootView() {
        return mRootView;
    }

    public String getGroupId() {
        return groupId();
    }

    public String getViewId() {
        return viewId();
    }

    /**
     * Removes the layer from the window; later calls do nothing. Subclasses that override it must
     * call super.
     */
    public void finish() {
        KwaiFrameViewManager.getInstance().remove(this);
    }

    /**
     * Shows a loading view over this view's activity until dismissLoading.
     */
    protected void showLoading(boolean cancelable) {
        dismissLoading();
        mLoadingView = LoadingView.show(mActivity, cancelable);
    }

    protected void dismissLoading() {
        if (mLoadingView != null) {
            mLoadingView.removeSelf();
            mLoadingView = null;
        }
    }

    protected abstract View onCreateRootView();

    /**
     * Called once the root view is in the layer, before the layer is shown.
     */
    protected abstract void initView();

    protected abstract void onBackPressed();

    protected abstract String groupId();

    protected abstract String viewId();

    /**
     * Colour of the layer around the root view; the default dims what is underneath.
     */
    protected int backgroundColor() {
        return Color.parseColor("#99000000");
    }

    /**
     * Where the default layout params put the root view in the layer.
     */
    protected int gravity() {
        return Gravity.CENTER;
    }

    /**
     * Top margin of the root view in pixels, used by the default layout params.
     */
    protected int getMarginTop() {
        return 0;
    }

    /**
     * How the root view sits in the layer: wrapped, at gravity(), getMarginTop() from the top.
     */
    protected FrameLayout.LayoutParams getLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity());
        params.topMargin = getMarginTop();
        return params;
    }

    /**
     * Whether the layer takes the touches that fall outside the root view (true), or lets them
     * reach the activity underneath.
     */
    protected boolean isModal() {
        return true;
    }

    /**
     * Called after the layer has left the window.
     */
    protected void onDetached() {
    }

    /**
     * Builds the layer for activity: root view, layer, initView. The caller adds the layer to the
     * window.
     */
    FrameLayout attach(Activity activity) {
        mActivity = activity;
        mFinished = false;
        mRootView = onCreateRootView();
        mLayerView = new FrameLayout(activity);
        mLayerView.setBackgroundColor(backgroundColor());
        if (isModal()) {
            // A clickable layer swallows the touches, so the views underneath do not get them.
            mLayerView.setClickable(true);
        }
        if (mRootView != null) {
            ViewGroup parent = mRootView.getParent() instanceof ViewGroup ? (ViewGroup) mRootView.getParent() : null;
            if (parent != null) {
                parent.removeView(mRootView);
            }
            mLayerView.addView(mRootView, getLayoutParams());
        }
        initView();
        return mLayerView;
    }

    FrameLayout getLayerView() {
        return mLayerView;
    }

    boolean isFinished() {
        return mFinished;
    }

    /**
     * Takes the layer out of the window and tells the subclass. Returns false when already done.
     */
    boolean detach() {
        if (mFinished) {
            return false;
        }
        mFinished = true;
        if (mLayerView != null && mLayerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mLayerView.getParent()).removeView(mLayerView);
        }
        onDetached();
        return true;
    }
}
