/*
 * Full-screen activity that hosts a styled web view built elsewhere and registered in
 * AllinWebViewManager under the id passed as the STYLED_WEBVIEW_ID extra. onCreate looks up that
 * view with its config and observer proxy, applies the requested orientation, then moves the
 * view's root into a new FrameLayout. Activity results, permission results, keyboard visibility,
 * configuration changes and teardown are forwarded to the ContainerObserverProxy. The styled view
 * can drive the activity back through the IContainer methods. finish destroys the web view and
 * unregisters its id from the manager.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.container;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.teltatra.sdk.allin.base.allinbase.entity.NotchProperty;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.view.AllinFullScreenActivity;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.ContainerObserverProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.base.BaseStyleableWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.base.IStyleableWebView;

/**
 * The WebView container for applications
 */
public class ContainerActivity extends AllinFullScreenActivity implements IContainer {
    /**
     * Intent extra key for the manager id of the styled web view to show; the same id is
     * unregistered in finish.
     */
    public static final String STYLED_WEBVIEW_ID = "styled_webview_id";
    private static final String TAG = "ContainerActivity";

    private IStyleableWebView mStyleableWebView;
    private AllinWebView mAllinWebView;
    private String mStyleableWebViewId;
    private WebViewConfig mWebViewConfig;
    private ContainerObserverProxy mContainerObserverProxy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // UI settings are required to be set before parent's onCreate
        initParams();
        // setupOrientation reads mWebViewConfig, so it must run after initParams.
        setupOrientation();
        super.onCreate(savedInstanceState);
        // initParams has already finished the activity when no webview was found
        if (mStyleableWebView == null) {
            return;
        }
        setContentView();
    }

    @Override
    public void onAdapterNotchScreenForPortrait(NotchProperty property) {
        // Notch adaptation is passed on only when the styled view is a BaseStyleableWebView; other
        // implementations get nothing here.
        if (mStyleableWebView instanceof BaseStyleableWebView) {
            ((BaseStyleableWebView) mStyleableWebView).onAdapterNotchScreenForPortrait(property);
        }
    }

    @Override
    public void onAdapterNotchScreenForLandscape(NotchProperty property) {
        if (mStyleableWebView instanceof BaseStyleableWebView) {
            ((BaseStyleableWebView) mStyleableWebView).onAdapterNotchScreenForLandscape(property);
        }
    }

    /**
     * Registers a keyboard visibility listener on this activity and forwards each change to the
     * observer proxy, if there is one.
     */
    private void fixAndroidBug5497(){
        AndroidBug5497Workaround.assistActivity(this,new AndroidBug5497Workaround.KeyBoardVisibleListener(){

            @Override
            public void onChange(boolean visibility) {
                if (mContainerObserverProxy!=null){
                    mContainerObserverProxy.onKeyBoardStatusChange(visibility);
                }
            }
        });

    }

    /**
     * On missing extras or an unknown id it finishes at once, leaving mAllinWebView,
     * mWebViewConfig and the proxy null. The later null checks in setupOrientation and finish
     * depend on that.
     */
    private void initParams() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Flog.d(TAG, "bundle cannot be null for ContainerActivity");
            finish();
            return;
        }
        mStyleableWebViewId = extras.getString(STYLED_WEBVIEW_ID);
        mStyleableWebView = AllinWebViewManager.getInstance().getStyleableWebView(mStyleableWebViewId);

        if (mStyleableWebView == null) {
            Flog.d(TAG, "mStyleableWebView not found for StyleableWebViewId: " + mStyleableWebViewId);
            finish();
            return;
        }

        mAllinWebView = mStyleableWebView.getAllinWebView();
        mWebViewConfig = mStyleableWebView.getWebViewConfig();
        mContainerObserverProxy = mStyleableWebView.getContainerObserverProxy();
    }

    // Android O: "Only fullscreen opaque activities can request orientation",
    // so the requested orientation is not set there
    private void setupOrientation() {

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            if (mWebViewConfig != null) {
                int screenOrientation = mWebViewConfig.getScreenOrientation();
                // A configured value of 3 is passed over, so the activity keeps its default
                // requested orientation.
                if (screenOrientation != 3) {
                    Flog.d(TAG, "setRequestedOrientation: " + screenOrientation);
                    setRequestedOrientation(screenOrientation);
                }
            } else {
                Flog.d(TAG, "mWebViewConfig is null");
            }
        } else {

            Flog.d(TAG, "Cannot set requestedOrientation on Android O for fullscreen activity");
        }
    }

    private void setContentView() {
        setContentView(wrappedContentView());
        fixAndroidBug5497();
        // The keyboard resizes this window, not the one the web view was made on.
        mAllinWebView.addKeyboardListener(this);
        // Styled views that implement IContainerDelegate receive this activity as their container,
        // through which onFinish, onGoBack and setScreenOrientation reach it.
        if (mStyleableWebView instanceof IContainerDelegate) {
            ((IContainerDelegate) mStyleableWebView).inject(this);
        }

    }

    private View wrappedContentView() {
        FrameLayout frameLayout = new FrameLayout(this);
        // A value of -1 means no color is configured, and the frame keeps its default background.
        if (mWebViewConfig.getBackgroundColor() != -1) {
            frameLayout.setBackgroundColor(mWebViewConfig.getBackgroundColor());
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        frameLayout.setLayoutParams(lp);

        View rootView = mStyleableWebView.getStyledRootView();
        // A view can have only one parent, so the root is detached from wherever it was built
        // before being added here; otherwise addView would throw IllegalStateException.
        ViewParent parent = rootView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(rootView);
        }

        // The layout params depend on orientation; adjustViewForOrientationChanged repeats this
        // lookup on configuration changes.
        int currentOrientation = getResources().getConfiguration().orientation;
        ViewGroup.LayoutParams layoutParams = mStyleableWebView.getWebViewLayoutParams(currentOrientation);
        frameLayout.addView(rootView, layoutParams);

        return frameLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Flog.d(TAG, "onActivityResult");

        if (mContainerObserverProxy != null) {
            mContainerObserverProxy.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onDestroy() {
        Flog.d(TAG, "onDestroy");
        // If finish already ran, mAllinWebView is null and destroy is not called a second time
        // from here.
        if (mAllinWebView != null) {
            mAllinWebView.destroy();
            mAllinWebView = null;
        }

        super.onDestroy();
        if (mContainerObserverProxy != null) {
            mContainerObserverProxy.onContainerDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        Flog.d(TAG, "onBackPressed");

        // Back handling order: a KwaiFrameView on top is closed first, but only when its activity
        // is a ContainerActivity that is also the most recent activity. Then web history is
        // popped, and only if neither applies does the default behaviour close the activity.
        // Unlike goBack, this path does not consult the observer proxy.
        KwaiFrameView kwaiFrameView = KwaiFrameViewManager.getInstance().getTopVisibleView();
        if (kwaiFrameView != null) {
            Activity activity = kwaiFrameView.getActivity();
            Activity lastActivity = ActivityLifeCycleManager.ins().getLastActivity();
            if (activity instanceof ContainerActivity && activity == lastActivity) {
                kwaiFrameView.finish();
                return;
            }
        }

        if (mAllinWebView != null && mAllinWebView.handleGoBack()) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Handles a back request from the web content: the proxy may consume it, then web history may,
     * and if neither does, the activity finishes.
     */
    private void goBack() {
        Flog.d(TAG, "goBack");
        if (mContainerObserverProxy != null && mContainerObserverProxy.onBackPressed(mAllinWebView)) {
            return;
        }

        if (mAllinWebView != null && mAllinWebView.handleGoBack()) {
            return;
        }

        finish();
    }

    @Override
    public void finish() {
        // The proxy is notified before teardown. Removing the id from the manager means a later
        // ContainerActivity launched with the same id finds no view and finishes at once.
        Flog.d(TAG, "finish");
        if (mContainerObserverProxy != null) {
            mContainerObserverProxy.onFinish();
        }

        if (mAllinWebView != null) {
            mAllinWebView.destroy();
            mAllinWebView = null;
        }

        AllinWebViewManager.getInstance().removeStyleableWebView(mStyleableWebViewId);

        super.finish();
    }

    @Override
    public void onFinish() {
        finish();
    }

    @Override
    public void onGoBack() {
        goBack();
    }

    @Override
    public void setScreenOrientation(int orientation) {
        Flog.d(TAG, "setScreenOrientation orientation=" + orientation);
        setRequestedOrientation(orientation);
    }

    public AllinWebView getAllinWebView() {
        return mAllinWebView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Flog.d(TAG, "onRequestPermissionsResult");

        if (mContainerObserverProxy != null) {
            mContainerObserverProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int currentOrientation;
        // A null newConfig falls back to the current resources configuration for the orientation,
        // yet the proxy still receives the original argument.
        if (newConfig != null) {
            currentOrientation = newConfig.orientation;
        } else {
            currentOrientation = getResources().getConfiguration().orientation;
        }

        Flog.d(TAG, "onConfigurationChanged orientation=" + currentOrientation);

        adjustViewForOrientationChanged(currentOrientation);

        if (mContainerObserverProxy != null) {
            mContainerObserverProxy.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Overwrites width and height in place on the root view's existing layout params with the
     * values for the new orientation. Any failure is logged and the layout is left as it was.
     */
    private void adjustViewForOrientationChanged(int currentOrientation) {
        View rootView = mStyleableWebView.getStyledRootView();
        if (rootView == null) {
            return;
        }

        try {
            ViewGroup.LayoutParams viewGroup = rootView.getLayoutParams();
            ViewGroup.LayoutParams newLayout = mStyleableWebView.getWebViewLayoutParams(currentOrientation);
            Flog.d(TAG, "onConfigurationChanged update layout width=" +
                    newLayout.width +
                    ", height=" + newLayout.height);
            viewGroup.width = newLayout.width;
            viewGroup.height = newLayout.height;
        } catch (Throwable t) {
            Flog.e(TAG, "onConfigurationChanged update layout error", t);
        }
    }
}
