/*
 * Full-screen web container for the game, with a title bar and a bottom tool bar of back, forward,
 * reload, back-to-game and share buttons. initView reads the style config first, then looks up the
 * views, then attaches listeners, because later steps read the hide flags and the looked-up views.
 * Page-load callbacks keep the navigation buttons enabled to match the web history, and keyboard
 * and configuration callbacks adjust visibility. Orientation decides where share appears:
 * landscape hides the title bar and shows share in the tool bar when a share list exists, while
 * portrait shows the title bar unless it is configured hidden. Tool-bar buttons are spaced evenly
 * whenever the tool bar's width changes.
 */
package com.teltatra.sdk.allin.internaltools.webview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.DeviceUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.ContainerObserver;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebChromeClientProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebViewClientProxy;
import com.teltatra.sdk.allin.internaltools.webview.base.GameStyleConfig;
import com.teltatra.sdk.allin.internaltools.webview.base.view.BaseGameWebView;
import com.teltatra.sdk.allin.internaltools.webview.base.view.WebViewShareDialog;

public class GameFullScreenWebView extends BaseGameWebView{
    private static final String TAG = "GameFullScreenWebView";

    private AllinWebView mAllinWebView;

    private GameStyleConfig mViewConfig;

    private FrameLayout mFlWebViewParent;
    private TextView titleTv;
    private ProgressBar progressBar;
    private RelativeLayout titleBarArea;
    private LinearLayout backArea;
    private LinearLayout forwardArea;
    private LinearLayout reloadArea;
    private LinearLayout backGameArea;
    private LinearLayout shareArea;
    private LinearLayout bottomBarArea;
    private ImageView shareTitleBarIv;

    private RelativeLayout toolbarArea;

    private boolean hideToolBar;
    private boolean hideTitleBar;
    private boolean hideProgress;

    private int lastToolBarArea;

    public GameFullScreenWebView(Context context, WebViewConfig config, GameStyleConfig viewStyleConfig) {
        super(context, config, viewStyleConfig);
    }

    @Override
    protected View createRootView() {
        // The layout is found by name at run time and must contain every id looked up below.
        int rootLayoutId = ResUtil.getLayout(getContext(), "allin_teltatra_game_fullscreen_webview");
        return LayoutInflater.from(getContext()).inflate(rootLayoutId, null);
    }

    @Override
    protected View attachWebViewToParent(AllinWebView webView) {
        // Index 0 puts the web view beneath the parent's other children; -1 is MATCH_PARENT for
        // both sizes.
        mFlWebViewParent.addView(webView, 0, new FrameLayout.LayoutParams(-1, -1));
        return mFlWebViewParent;
    }

    @Override
    public void initView(Object customViewConfig) {
        // This runs first because initWebView reads hideProgress and initBottomBar reads
        // hideToolBar. initListeners runs last because its callbacks use the views found before
        // it.
        initViewConfig(customViewConfig);
        initWebView();
        initTitleBar();
        initBottomBar();
        initListeners();
    }

    private void initWebView() {
        mFlWebViewParent = findViewById(ResUtil.getId(getContext(), "fl_game_webview_parent"));
        mAllinWebView = getAllinWebView();
        if (hideProgress) {
            mAllinWebView.hideProgressBar();
        }
    }

    private void initListeners() {
        mAllinWebView.addWebViewClient(new WebViewClientProxy(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Back, forward and reload disable themselves when clicked, and this callback
                // re-enables them after the load ends. Reload is always re-enabled; back and
                // forward are enabled only when the history allows, which blocks repeated taps
                // during a load.
                reloadArea.setEnabled(true);
                if (mAllinWebView.getWebView().canGoBack()){
                    backArea.setEnabled(true);
                }
                else{
                    backArea.setEnabled(false);
                }

                if (mAllinWebView.getWebView().canGoForward()){
                    forwardArea.setEnabled(true);
                }
                else{
                    forwardArea.setEnabled(false);
                }
            }
        });
        mAllinWebView.addWebChromeClient(new WebChromeClientProxy(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Empty titles are skipped, so the last shown title stays.
                if (!TextUtils.isEmpty(title)){
                    if(titleTv != null && titleBarArea != null){
                        titleTv.setText(title);
                    }
                }
            }
        });
        mContainerObserverProxy.add(new ContainerObserver(){
            @Override
            public void onKeyBoardStatusChange(boolean isShow) {
                super.onKeyBoardStatusChange(isShow);
                // When the tool bar is hidden by config, keyboard changes must not bring it back.
                if (hideToolBar){
                    return;
                }
                if (bottomBarArea != null){
                    // The bottom bar is hidden while the keyboard is up and shown again when the
                    // keyboard closes.
                    bottomBarArea.setVisibility(isShow ? GONE : VISIBLE);
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                updateViewVisibility();
            }
        });

        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // This runs on every layout pass; computerBottomLayout itself returns early unless
                // the tool bar's width has changed.
                computerBottomLayout();
            }
        });
    }

    private void initViewConfig(Object customViewConfig) {
        // Any other config type leaves mViewConfig unset, so the three hide flags keep their
        // default false and every bar and the progress bar stay visible.
        if (customViewConfig instanceof GameStyleConfig){
            mViewConfig = (GameStyleConfig) customViewConfig;
        }
        if (mViewConfig != null){
            hideToolBar = mViewConfig.isHideToolBar();
            hideTitleBar = mViewConfig.isHideTitleBar();
            hideProgress = mViewConfig.isHideProcessBar();
        }
    }

    private void initBottomBar() {
        toolbarArea = findViewById(ResUtil.getId(getContext(), "toolbar_area"));

        bottomBarArea = findViewById(ResUtil.getId(getContext(), "bottomBar"));
        bottomBarArea.setVisibility(hideToolBar ? GONE : VISIBLE);

        initBackArea();
        initForwardArea();
        initReloadArea();
        initBackToGameArea();
        initShareArea();
    }

    private void initTitleBar() {
        titleTv = findViewById(ResUtil.getId(getContext(), "title_tv"));
        shareTitleBarIv = findViewById(ResUtil.getId(getContext(), "share_title_bar_iv"));
        titleBarArea = findViewById(ResUtil.getId(getContext(), "titleBarArea"));
    }

    private void initBackToGameArea() {
        backGameArea = findViewById(ResUtil.getId(getContext(), "backgame"));
        backGameArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAllinWebView.closeContainer();
            }
        });
    }

    private void initShareArea() {
        shareArea = findViewById(ResUtil.getId(getContext(), "shareArea"));

        // Share click handlers are attached only when the config has a non-empty share list;
        // otherwise both share controls are hidden. updateViewVisibility later sets the tool-bar
        // share button again, based on orientation and the same share-list check.
        if (mViewConfig != null && !mViewConfig.getShareList().isEmpty()) {
            shareArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The share dialog is hosted by the last activity the lifecycle manager
                    // tracked, not by this view's context.
                    Activity activity = ActivityLifeCycleManager.ins().getLastActivity();
                    WebViewShareDialog dialog = new WebViewShareDialog(activity, mViewConfig.getShareList(),
                            mViewConfig.getShareItemClickListener());
                    dialog.show();
                }
            });
            shareTitleBarIv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = ActivityLifeCycleManager.ins().getLastActivity();
                    WebViewShareDialog dialog = new WebViewShareDialog(activity, mViewConfig.getShareList(),
                            mViewConfig.getShareItemClickListener());
                    dialog.show();
                }
            });
        } else {
            shareArea.setVisibility(GONE);
            shareTitleBarIv.setVisibility(GONE);
        }
    }

    private void initReloadArea() {
        reloadArea = findViewById(ResUtil.getId(getContext(), "reloadArea"));
        reloadArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload stays disabled until onPageFinished fires for the reloaded page.
                reloadArea.setEnabled(false);
                mAllinWebView.getWebView().reload();
            }
        });
    }

    private void initForwardArea() {
        forwardArea = findViewById(ResUtil.getId(getContext(), "forwardArea"));
        // Forward starts disabled; the first onPageFinished enables it if there is forward
        // history.
        forwardArea.setEnabled(false);
        forwardArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAllinWebView.getWebView().canGoForward()){
                    forwardArea.setEnabled(false);
                    mAllinWebView.getWebView().goForward();
                }
            }
        });
    }

    private void initBackArea() {
        backArea = findViewById(ResUtil.getId(getContext(), "backArea"));
        // Back starts disabled until a finished page shows back history.
        backArea.setEnabled(false);
        backArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAllinWebView.getWebView().canGoBack()){
                    backArea.setEnabled(false);
                    mAllinWebView.getWebView().goBack();
                }
            }
        });
    }

    @Override
    public void onAttachActivity(Activity activity) {
        Flog.d(TAG, "onAttachActivity");
        updateViewVisibility();
    }

    /**
     * This is called on attach and on both configuration-change paths. Landscape hides the title
     * bar even when hideTitleBar is false, and portrait hides the tool-bar share button whatever
     * the share list holds.
     */
    private void updateViewVisibility(){
        int currentOrient = DeviceUtil.getCurrentOrientation(getContext());
        if (currentOrient == Configuration.ORIENTATION_LANDSCAPE) {
            Flog.d(TAG, "updateViewVisibility for landscape");
            if (mViewConfig != null && !mViewConfig.getShareList().isEmpty()) {
                shareArea.setVisibility(VISIBLE);
            } else {
                shareArea.setVisibility(GONE);
            }
            titleBarArea.setVisibility(GONE);
        }
        else {
            Flog.d(TAG, "updateViewVisibility for portrait");
            titleBarArea.setVisibility(hideTitleBar ? GONE : VISIBLE);
            shareArea.setVisibility(GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Flog.d(TAG, "onConfigurationChanged");
        updateViewVisibility();
    }

    /**
     * 计算底部栏布局
     */
    private void computerBottomLayout() {

        // 根据工具栏宽度计算各按钮的间距
        if (toolbarArea.getWidth() <= 0){
            return;
        }

        // Setting layout params below requests another layout, which calls this method again;
        // returning when the width is unchanged stops that loop.
        if (lastToolBarArea == toolbarArea.getWidth()){
            return;
        }

        lastToolBarArea = toolbarArea.getWidth();

        // 当前页面是否需要分享增加宽度
        int space = (toolbarArea.getWidth() - backArea.getWidth() - forwardArea.getWidth() - reloadArea.getWidth() - (shareArea.getVisibility() == View.VISIBLE ? shareArea.getWidth() : 0))
                / (shareArea.getVisibility() == View.VISIBLE ? 4 : 3);

        RelativeLayout.LayoutParams forwardAreaLayoutParams = (RelativeLayout.LayoutParams) forwardArea.getLayoutParams();
        forwardAreaLayoutParams.leftMargin = space;
        // Each margin is measured from the previous button, chaining back, forward, reload and
        // share from left to right.
        forwardAreaLayoutParams.addRule(RelativeLayout.RIGHT_OF, backArea.getId());
        forwardArea.setLayoutParams(forwardAreaLayoutParams);

        RelativeLayout.LayoutParams reloadAreaLayoutParams = (RelativeLayout.LayoutParams) reloadArea.getLayoutParams();
        reloadAreaLayoutParams.leftMargin = space;
        reloadAreaLayoutParams.addRule(RelativeLayout.RIGHT_OF, forwardArea.getId());
        reloadArea.setLayoutParams(reloadAreaLayoutParams);

        if (shareArea.getVisibility() == View.VISIBLE){
            RelativeLayout.LayoutParams shareAreaLayoutParams = (RelativeLayout.LayoutParams) shareArea.getLayoutParams();
            shareAreaLayoutParams.leftMargin = space;
            shareAreaLayoutParams.addRule(RelativeLayout.RIGHT_OF, reloadArea.getId());
            shareArea.setLayoutParams(shareAreaLayoutParams);
        }
    }

    @Override
    public void toggleTitleBar(boolean isHidden) {
        // The bottom bar, not the title bar, is what changes here: isHidden true makes it visible,
        // and false hides it.
        if (bottomBarArea != null){
            bottomBarArea.setVisibility(isHidden ? View.VISIBLE: View.GONE);
        }
    }
}
