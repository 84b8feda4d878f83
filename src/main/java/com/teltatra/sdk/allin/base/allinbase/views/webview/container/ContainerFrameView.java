/*
 * Wraps a styled web view in a frame-view layer over the host activity, taking its config,
 * observer proxy and AllinWebView once, at construction. initView applies a non-default
 * orientation from the config and registers a lifecycle listener that handles only the host
 * activity's configuration changes, results and destruction. Back requests go to the observers,
 * then the web history, then the page's own close. finish runs once: it tells observers, destroys
 * the web view, restores the orientation and calls the base class. onDetached then unregisters the
 * listener and reports onContainerDestroy.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.container;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleListenerImpl;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.WebConstants;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.ContainerObserverProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.base.IStyleableWebView;

/**
 * Hosts a styled web view in a frame view over the current activity, for the DIALOG_FULL_SCREEN
 * and VIEW container types; the counterpart of ContainerActivity. A VIEW container lets touches
 * outside the web view reach the activity.
 */
public class ContainerFrameView extends KwaiFrameView implements IContainer {
    private static final String TAG = "ContainerFrameView";

    private final IStyleableWebView mStyleableWebView;
    private final ContainerType mContainerType;
    private final WebViewConfig mWebViewConfig;
    private final ContainerObserverProxy mContainerObserverProxy;
    private AllinWebView mAllinWebView;
    private ActivityLifeCycleListenerImpl mLifeCycleListener;
    private boolean mOrientationChanged;
    private int mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean mClosed;

    public ContainerFrameView(IStyleableWebView styleableWebView, ContainerType containerType) {
        super(null);
        mStyleableWebView = styleableWebView;
        // A null type becomes DIALOG_FULL_SCREEN, so an unspecified container is modal and dimmed.
        mContainerType = containerType == null ? ContainerType.DIALOG_FULL_SCREEN : containerType;
        WebViewConfig config = styleableWebView.getWebViewConfig();
        // Falling back to EMPTY lets initView and backgroundColor call getters without null
        // checks.
        mWebViewConfig = config != null ? config : WebViewConfig.EMPTY;
        mContainerObserverProxy = styleableWebView.getContainerObserverProxy();
        // Not final, because finish nulls it; after that, onGoBack skips the web-history step.
        mAllinWebView = styleableWebView.getAllinWebView();
    }

    @Override
    protected View onCreateRootView() {
        return mStyleableWebView.getStyledRootView();
    }

    @Override
    protected FrameLayout.LayoutParams getLayoutParams() {
        // Chosen by the host activity's current orientation, so getActivity() must be non-null
        // when the base class asks.
        return mStyleableWebView.getWebViewLayoutParams(getActivity().getResources().getConfiguration().orientation);
    }

    @Override
    protected void initView() {
        int screenOrientation = mWebViewConfig.getScreenOrientation();
        // Only a non-default value is applied, so setScreenOrientation does not run and finish has
        // no orientation to restore.
        if (screenOrientation != WebConstants.DEFAULT_ORIENTATION) {
            setScreenOrientation(screenOrientation);
        }
        mLifeCycleListener = new ActivityLifeCycleListenerImpl() {
            @Override
            public void onConfigurationChanged(Activity activity, Configuration newConfig) {
                // The manager reports events for every activity; comparing with getActivity()
                // limits this container to its own host.
                if (activity == getActivity()) {
                    onHostConfigurationChanged(newConfig);
                }
            }

            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (activity == getActivity() && mContainerObserverProxy != null) {
                    mContainerObserverProxy.onActivityResult(requestCode, resultCode, data);
                }
            }

            @Override
            public void onDestroy(Activity activity) {
                if (activity == getActivity()) {
                    // Destruction of the host goes through the same finish path, so observers
                    // still hear onFinish and the web view is destroyed.
                    finish();
                }
            }
        };
        // The listener stays registered until onDetached removes it, not until finish.
        ActivityLifeCycleManager.ins().addActivityLifeCycleListener(mLifeCycleListener);
    }

    private void onHostConfigurationChanged(Configuration newConfig) {
        View rootView = getRootView();
        if (rootView != null && newConfig != null) {
            // Replaces the layout params for the new orientation, so the web view's size follows a
            // rotation from portrait to landscape.
            rootView.setLayoutParams(mStyleableWebView.getWebViewLayoutParams(newConfig.orientation));
        }
        if (mContainerObserverProxy != null) {
            mContainerObserverProxy.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The config's colour when it has one; otherwise a full-screen dialog dims the activity and a
     * view leaves it as it is.
     */
    @Override
    protected int backgroundColor() {
        // -1 means the config sets no colour.
        if (mWebViewConfig.getBackgroundColor() != -1) {
            return mWebViewConfig.getBackgroundColor();
        }
        // The ARGB value has alpha 0x99 out of 0xFF, which is about 60% black.
        return mContainerType == ContainerType.VIEW ? Color.TRANSPARENT : Color.parseColor("#99000000");
    }

    @Override
    protected boolean isModal() {
        // Only DIALOG_FULL_SCREEN is modal; VIEW returns false.
        return mContainerType != ContainerType.VIEW;
    }

    @Override
    protected String groupId() {
        return "web_view_container";
    }

    /**
     * Unique per styled web view, so two open pages do not replace each other.
     */
    @Override
    protected String viewId() {
        // For example, an identity hash of 0x1a2b3c gives "container_1a2b3c".
        return "container_" + Integer.toHexString(System.identityHashCode(mStyleableWebView));
    }

    @Override
    protected void onBackPressed() {
        // The hardware back key takes the same chain as a back request from the page.
        onGoBack();
    }

    @Override
    public void onFinish() {
        finish();
    }

    @Override
    public void onGoBack() {
        // An observer that returns true stops the chain before the web history or close are tried.
        if (mContainerObserverProxy != null && mContainerObserverProxy.onBackPressed(mAllinWebView)) {
            return;
        }
        if (mAllinWebView != null && mAllinWebView.handleGoBack()) {
            return;
        }
        // Through the page's own close, so its listeners hear it as they do the close button.
        mStyleableWebView.close();
    }

    /**
     * Changes the host activity's orientation; the first change remembers the old one, which
     * finish() puts back.
     */
    @Override
    public void setScreenOrientation(int orientation) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Only the first call records the activity's orientation. Portrait, then landscape, then
        // sensor still restores portrait in finish.
        if (!mOrientationChanged) {
            mOriginalOrientation = activity.getRequestedOrientation();
            mOrientationChanged = true;
        }
        Flog.d(TAG, "setScreenOrientation orientation=" + orientation);
        activity.setRequestedOrientation(orientation);
    }

    /**
     * Observers hear onFinish while the web view is alive; the web view is then destroyed and the
     * layer removed, and onContainerDestroy follows.
     */
    @Override
    public void finish() {
        // Several paths reach finish (onFinish, host destruction, the page's close). The flag
        // makes observers hear onFinish once and keeps destroy from running twice.
        if (mClosed) {
            return;
        }
        mClosed = true;
        Flog.d(TAG, "finish");
        if (mContainerObserverProxy != null) {
            // Observers are told before destroy, so they can still use the web view.
            mContainerObserverProxy.onFinish();
        }
        if (mAllinWebView != null) {
            mAllinWebView.destroy();
            mAllinWebView = null;
        }
        Activity activity = getActivity();
        if (mOrientationChanged && activity != null) {
            // Restored only if this container changed it, so the host keeps its own orientation
            // otherwise.
            activity.setRequestedOrientation(mOriginalOrientation);
        }
        super.finish();
    }

    @Override
    protected void onDetached() {
        if (mLifeCycleListener != null) {
            // Unregistering here rather than in finish keeps configuration and result events
            // flowing until the layer is really gone.
            ActivityLifeCycleManager.ins().removeActivityLifeCycleListener(mLifeCycleListener);
            mLifeCycleListener = null;
        }
        if (mContainerObserverProxy != null) {
            // Runs after the listener is removed, so no lifecycle event reaches observers after
            // they hear of the destruction.
            mContainerObserverProxy.onContainerDestroy();
        }
    }
}
