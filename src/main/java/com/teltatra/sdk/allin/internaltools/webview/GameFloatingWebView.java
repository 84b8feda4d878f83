/*
 * Shows a web page in a floating panel with a title bar, a share button and a close button, all
 * looked up by resource name. createRootView inflates the panel layout. initView stores the
 * GameStyleConfig, applies its title-bar and progress-bar choices, wires the share and close
 * buttons, and keeps the title text in step with the page title. attachWebViewToParent puts the
 * web view into the frame that initView looked up, so it has to run after initView. toggleTitleBar
 * can later show or hide the title bar set up here.
 */
package com.teltatra.sdk.allin.internaltools.webview;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebChromeClientProxy;
import com.teltatra.sdk.allin.internaltools.webview.base.GameStyleConfig;
import com.teltatra.sdk.allin.internaltools.webview.base.view.BaseGameWebView;
import com.teltatra.sdk.allin.internaltools.webview.base.view.WebViewShareDialog;

/**
 * Web page floating over the game in the rectangle the config gives (window style 2, layout
 * allin_teltatra_game_float_webview): a small title bar with the page title, a share button when
 * the game configured share targets, and a close button. The toggleToolbar bridge shows or hides
 * the title bar.
 */
public class GameFloatingWebView extends BaseGameWebView {

    private static final String TAG = "GameFloatingWebView";

    /**
     * Stays null when initView gets anything but a GameStyleConfig; every read here then checks
     * for null and falls back to the defaults.
     */
    private GameStyleConfig mViewConfig;
    private FrameLayout mFlWebViewParent;
    private View mTitleBarArea;
    private TextView mTitleTv;

    public GameFloatingWebView(Context context, WebViewConfig config, GameStyleConfig viewStyleConfig) {
        super(context, config, viewStyleConfig);
    }

    @Override
    protected View createRootView() {
        int layout = ResUtil.getLayout(getContext(), "allin_teltatra_game_float_webview");
        return LayoutInflater.from(getContext()).inflate(layout, null);
    }

    @Override
    protected View attachWebViewToParent(AllinWebView webView) {
        // -1 is MATCH_PARENT, so the web view fills the frame; index 0 puts it first in child
        // order, so any views the layout already holds in that frame draw above it.
        mFlWebViewParent.addView(webView, 0, new FrameLayout.LayoutParams(-1, -1));
        return mFlWebViewParent;
    }

    @Override
    public void initView(Object customViewConfig) {
        // With null or another type, nothing is hidden: the title bar shows, the progress bar
        // stays and the share button is gone.
        if (customViewConfig instanceof GameStyleConfig) {
            mViewConfig = (GameStyleConfig) customViewConfig;
        }
        mFlWebViewParent = findViewById(ResUtil.getId(getContext(), "fl_game_webview_parent"));
        mTitleBarArea = findViewById(ResUtil.getId(getContext(), "titleBarArea"));
        mTitleTv = findViewById(ResUtil.getId(getContext(), "title_tv"));
        ImageView shareIv = findViewById(ResUtil.getId(getContext(), "share_title_bar_iv"));
        ImageView closeIv = findViewById(ResUtil.getId(getContext(), "close_btn"));

        // The title bar is shown unless the config asks to hide it, so a missing config keeps it
        // visible.
        boolean hideTitleBar = mViewConfig != null && mViewConfig.isHideTitleBar();
        mTitleBarArea.setVisibility(hideTitleBar ? GONE : VISIBLE);
        if (mViewConfig != null && mViewConfig.isHideProcessBar()) {
            getAllinWebView().hideProgressBar();
        }

        // The share button appears only when at least one share key is configured; the click
        // listener is attached only in that case, so its reads of mViewConfig never meet null.
        if (mViewConfig != null && !mViewConfig.getShareList().isEmpty()) {
            shareIv.setVisibility(VISIBLE);
            shareIv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet opens on the last activity the lifecycle manager knows, not on
                    // this view's context; if WebViewShareDialog rejects that activity it logs and
                    // shows nothing.
                    Activity activity = ActivityLifeCycleManager.ins().getLastActivity();
                    new WebViewShareDialog(activity, mViewConfig.getShareList(),
                            mViewConfig.getShareItemClickListener()).show();
                }
            });
        } else {
            shareIv.setVisibility(GONE);
        }
        closeIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getAllinWebView().closeContainer();
            }
        });
        getAllinWebView().addWebChromeClient(new WebChromeClientProxy() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Empty titles are ignored, so the last real title stays; the null check covers a
                // title arriving before the text view was found.
                if (!TextUtils.isEmpty(title) && mTitleTv != null) {
                    mTitleTv.setText(title);
                }
            }
        });
    }

    @Override
    public void toggleTitleBar(boolean show) {
        Flog.d(TAG, "toggleTitleBar " + show);
        // Before initView has run the title bar is still null, so an early call only logs.
        if (mTitleBarArea != null) {
            mTitleBarArea.setVisibility(show ? VISIBLE : GONE);
        }
    }
}
