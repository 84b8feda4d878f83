/*
 * Wraps an AllinWebView in an inflated layout and adds a TitleBar built from a TitleBarConfig.
 * initView looks up the root layout, then runs initWebView, then initTitleBar, in that order,
 * because initTitleBar adds the bar to mFlWebViewParent or mRootLayout. When the config sets
 * covering, the bar goes into the same frame as the web view, with its bottom line hidden;
 * otherwise it goes into the root layout. Titles reach the bar from page title callbacks and from
 * observer events, both through refreshTitle. Back and close clicks call the base class's onGoBack
 * and onCloseContainer.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.simple;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltatra.sdk.allin.base.allinbase.interfaces.SingleClickListener;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.view.TitleBar;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.WebViewObserver;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebChromeClientProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.base.BaseStyleableWebView;

public class SimpleTitleBarWebView extends BaseStyleableWebView {

    protected FrameLayout mFlWebViewParent;
    protected LinearLayout mRootLayout;
    protected TitleBar mTitleBar;
    /**
     * Assigned in initTitleBar by casting the object passed to initView.
     */
    private TitleBarConfig mTitleBarConfig;


    public SimpleTitleBarWebView(Context ctx, WebViewConfig webViewConfig, TitleBarConfig titleBarConfig) {
        super(ctx, webViewConfig, titleBarConfig);
    }

    @Override
    protected View createRootView() {
        int layout = ResUtil.getLayout(getContext(), "allin_teltatra_titlebar_webview");
        return LayoutInflater.from(getContext()).inflate(layout, null);
    }

    @Override
    protected View attachWebViewToParent(AllinWebView allinWebView) {
        // The web view fills the frame at both dimensions; the same frame is returned as the view
        // that holds the web view.
        mFlWebViewParent.addView(allinWebView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return mFlWebViewParent;
    }

    @Override
    public void initView(Object viewConfig) {
        mRootLayout = (LinearLayout) findViewById(ResUtil.getId(getContext(), "ll_webview_root"));

        initWebView();
        initTitleBar(viewConfig);
    }

    private void initWebView() {
        mFlWebViewParent = (FrameLayout) findViewById(ResUtil.getId(getContext(), "fl_webview_parent"));
        getAllinWebView().addWebChromeClient(new WebChromeClientProxy() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A page title is used only when the web view config gives no title and the page
                // title is shorter than 10 characters, so "Loading..." (10 characters) is ignored.
                if (TextUtils.isEmpty(mWebViewConfig.getTitle()) && title.length() < 10) {
                    refreshTitle(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Forwards progress to the overridable hook, which is empty in this class.
                SimpleTitleBarWebView.this.onProgressChanged(newProgress);
            }
        });

        getAllinWebView().addWebViewObserver(new WebViewObserver() {
            @Override
            public void onRefreshTitle(String title) {
                // Titles pushed through the observer skip the length and configured-title checks
                // above.
                refreshTitle(title);
            }

            @Override
            public void onCloseBtnVisibilityChanged(int visibility) {
                SimpleTitleBarWebView.this.onCloseButtonVisibilityChanged(visibility);
            }
        });

    }

    @Override
    public View getNotchTargetViewForPaddingStrategy() {
        // The title bar is the view that gets notch padding.
        return mTitleBar;
    }

    private void initTitleBar(Object viewConfig) {
        // viewConfig must be a TitleBarConfig, or this cast throws ClassCastException.
        mTitleBarConfig = (TitleBarConfig) viewConfig;

        mTitleBar = new TitleBar(getContext());
        mTitleBar.setBackgroundColor(mTitleBarConfig.getTitleBarColor());
        mTitleBar.setVisibility(mTitleBarConfig.isTitleBarEnabled() ? View.VISIBLE : View.GONE);
        mTitleBar.setTitleVisibility(mTitleBarConfig.isTitleVisible() ? View.VISIBLE : View.GONE);
        mTitleBar.setTitleTypeface(mTitleBarConfig.getTitleTypeface());
        mTitleBar.setBackVisibility(mTitleBarConfig.isTitleBackBtnVisible() ? View.VISIBLE : View.GONE);
        mTitleBar.setCloseVisibility(mTitleBarConfig.isTitleCloseBtnVisible() ? View.VISIBLE : View.GONE);

        mTitleBar.setOnClickBackListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                onGoBack();
            }
        });

        mTitleBar.setOnClickCloseListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                onCloseContainer();
            }
        });

        // The starting title comes from the web view config, and setTitleText blanks it if the web
        // view has timed out.
        setTitleText(mWebViewConfig.getTitle());

        // When covering, the bar sits in the web view's frame at wrap-content height with no
        // bottom line; otherwise it becomes the first child of the root layout.
        if (mTitleBarConfig.isTitleBarCoveringWebView()) {
            mFlWebViewParent.addView(mTitleBar, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mTitleBar.setBottomLineVisibility(View.GONE);
        } else {
            mRootLayout.addView(mTitleBar, 0);
        }
    }

    private void setTitleText(String titleStr) {
        // A timed-out web view always shows an empty title, whatever string is passed in.
        String text = (getAllinWebView() != null && getAllinWebView().isTimeout()) ? "" : titleStr;
        mTitleBar.setTitle(text);
    }

    public void refreshTitle(String newTitle) {
        // Skips the update when the bar already shows this text; newTitle must be non-null because
        // equals is called on it.
        if (newTitle.equals(mTitleBar.getTitle())) {
            return;
        }
        setTitleText(newTitle);
    }

    public void onCloseButtonVisibilityChanged(int visibility) {
        // The guard covers observer calls that arrive before initTitleBar has created the bar.
        if (mTitleBar != null) {
            mTitleBar.setCloseVisibility(visibility);
        }
    }

    /**
     * Empty hook that subclasses can override; it receives the value from
     * WebChromeClient.onProgressChanged, which ranges from 0 to 100.
     */
    public void onProgressChanged(int progress) {
    }

}
