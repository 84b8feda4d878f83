/*
 * Hosts a configurable web page inside a frame-based container, with an optional fixed or floating
 * title bar. The constructor resolves a config object from the id carried in the bundle. The base
 * class then asks for the root view and calls initView, which sizes and rounds the web area, wires
 * both title bars, creates the web view and hands it to initWebViewSetting for bridges, listeners,
 * timeout, cookies and the URL load. The back buttons, the close buttons, the system back key and
 * callbacks from the page all end in goBack or finish, and finish destroys the web view.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.interfaces.SingleClickListener;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.BaseBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.AllinWebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.holders.AllinWebViewConfigHolder;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AddAllinWebViewListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AllinWebActivityFinishListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AllinWebChromeClientListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * webview容器
 *
 */
@Deprecated
public class AllinWebFrameView extends KwaiFrameView {
    public static final String TAG = "AllinWebViewActivity";
    public static final String CONFIG_ID_KEY = "web_config_id";
    public static final String LANGUAGE_KEY = "appLanguage";
    private String mUrl;
    private String mTitleStr;
    private TextView mTvFixedTitle;
    private ImageView mFixedCloseBtn;
    private ImageView mFloatingCloseBtn;
    private TextView mTvFloatingTitle;
    private AllinWebView mAllinWebView;
    private List<BaseBridge> mBridgeList;
    private AllinWebActivityFinishListener mAllinWebActivityFinishListener;
    private AddAllinWebViewListener mAddAllinWebViewListener;
    private AllinWebViewConfig mAllinWebViewConfig;

    /**
     * initConfig runs right after the base constructor, so the config and the fields copied from
     * it are set before the base class builds or shows any view.
     */
    public AllinWebFrameView(Bundle bundle) {
        super(bundle);
        initConfig();
    }

    /**
     * With no bundle, a default config is built and the URL, title, bridge list and listeners stay
     * null. Otherwise the config is looked up by the id under CONFIG_ID_KEY, with an empty id when
     * the key is absent, and its values are copied into fields.
     */
    private void initConfig() {
        Bundle params = getParams();
        if (params == null) {
            mAllinWebViewConfig = new AllinWebViewConfig.Builder().build();
            return;
        }
        String configId = params.getString(CONFIG_ID_KEY, "");
        mAllinWebViewConfig = AllinWebViewConfigHolder.getInstance().getWebViewConfig(configId);
        mBridgeList = mAllinWebViewConfig.getBridgeList();
        mUrl = mAllinWebViewConfig.getUrl();
        mTitleStr = mAllinWebViewConfig.getTitleStr();
        mAllinWebActivityFinishListener = mAllinWebViewConfig.getAllinWebActivityFinishListener();
        mAddAllinWebViewListener = mAllinWebViewConfig.getAddAllinWebViewListener();
    }

    @Override
    protected View onCreateRootView() {
        return LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(getActivity(), "allin_teltatra_base_activity_allin_web_view"), null);
    }

    @Override
    protected void initView() {
        Activity activity = getActivity();
        View rootView = getRootView();
        LinearLayout webParentLayout = rootView.findViewById(ResUtil.getId(activity, "ll_web_parent_layout"));
        // A width or height of zero or less in the config means fill the parent. For example, 600
        // by 0 gives a 600-pixel-wide area at full height.
        int width = mAllinWebViewConfig.getWebViewWidth() > 0 ? mAllinWebViewConfig.getWebViewWidth() : LinearLayout.LayoutParams.MATCH_PARENT;
        int height = mAllinWebViewConfig.getWebViewHeight() > 0 ? mAllinWebViewConfig.getWebViewHeight() : LinearLayout.LayoutParams.MATCH_PARENT;
        if (mAllinWebViewConfig.getWebViewRoundCorner() > 0) {
            // 圆角
            webParentLayout.setClipToOutline(true);
            // The outline is worked out from the view's current size each time it is queried, so
            // the rounded clip follows later size changes. The radius is the configured corner
            // value.
            webParentLayout.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mAllinWebViewConfig.getWebViewRoundCorner());
                }
            });
        }

        webParentLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        LinearLayout mainLayout = rootView.findViewById(ResUtil.getId(activity, "main_layout"));
        // The main layout is forced to fill its FrameLayout parent, whatever the inflated layout
        // declares.
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mainLayout.requestLayout();
        initFixedTitleBar();
        initFloatingTitleBar();
        // The web view does not exist yet at this point, so the timeout check inside setTitleText
        // is skipped and the configured title is shown as is.
        setTitleText(mTitleStr);
        FrameLayout webLayout = getRootView().findViewById(ResUtil.getId(activity, "load_web_layout"));
        mAllinWebView = new AllinWebView(activity, mAllinWebViewConfig.getTag());
        mAllinWebView.registerBridgeObserver(AllinWebViewManager.getInstance().getBridgeObserverSet());
        // Index 0 puts the web view beneath any other children of load_web_layout. This keeps
        // overlays declared in the layout drawn on top of it.
        webLayout.addView(mAllinWebView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (mAddAllinWebViewListener != null) {
            // The listener gets the web view before its settings and URL are applied, so it can
            // adjust the view ahead of the first load.
            mAddAllinWebViewListener.success(mAllinWebView);
        }
        initWebViewSetting();
    }


    private void initFixedTitleBar() {
        RelativeLayout fixedTitleBar = getRootView().findViewById(ResUtil.getId(getActivity(), "fixed_title_bar"));
        ImageView ivFixedBack = getRootView().findViewById(ResUtil.getId(getActivity(), "iv_fixed_back"));
        // Back and close stay separate. Back may step through page history first, while close
        // always ends the container.
        ivFixedBack.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                goBack();
            }
        });
        mTvFixedTitle = getRootView().findViewById(ResUtil.getId(getActivity(), "tv_fixed_title"));

        mFixedCloseBtn = getRootView().findViewById(ResUtil.getId(getActivity(), "iv_fixed_close"));
        mFixedCloseBtn.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                finish();
            }
        });
        // 初始化时根据配置隐藏部分view
        fixedTitleBar.setVisibility(mAllinWebViewConfig.isFixedTitleBarEnabled() ? View.VISIBLE : View.GONE);
        mTvFixedTitle.setVisibility(mAllinWebViewConfig.isHideFixedTitle() ? View.GONE : View.VISIBLE);
        mFixedCloseBtn.setVisibility(mAllinWebViewConfig.isFixedTitleCloseBtnEnabled() ? View.VISIBLE : View.GONE);
        ivFixedBack.setVisibility(mAllinWebViewConfig.isFixedLTitleBackBtnEnabled() ? View.VISIBLE : View.GONE);
    }

    private void initFloatingTitleBar() {
        RelativeLayout floatingTitleBar = getRootView().findViewById(ResUtil.getId(getActivity(), "floating_title_bar"));
        ImageView ivFloatingBack = getRootView().findViewById(ResUtil.getId(getActivity(), "iv_floating_back"));
        ivFloatingBack.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                goBack();
            }
        });

        mTvFloatingTitle = getRootView().findViewById(ResUtil.getId(getActivity(), "tv_floating_title"));
        mFloatingCloseBtn = getRootView().findViewById(ResUtil.getId(getActivity(), "iv_floating_close"));
        mFloatingCloseBtn.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                finish();
            }
        });
        floatingTitleBar.setVisibility(mAllinWebViewConfig.isFloatingTitleBarEnabled() ? View.VISIBLE : View.GONE);
        mFloatingCloseBtn.setVisibility(mAllinWebViewConfig.isFloatTitleCloseBtnEnabled() ? View.VISIBLE : View.GONE);
        mTvFloatingTitle.setVisibility(mAllinWebViewConfig.isHideFloatTitle() ? View.GONE : View.VISIBLE);
        ivFloatingBack.setVisibility(mAllinWebViewConfig.isFloatTitleBackBtnEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置标题栏文本
     */
    private void setTitleText(String titleStr) {
        // Text goes only to the floating title when the floating bar is enabled, otherwise to the
        // fixed title, even if the fixed bar is hidden. A timed-out page always gets an empty
        // title.
        if (mAllinWebViewConfig == null) {
            return;
        }
        if (mAllinWebView != null && mAllinWebView.isTimeout()){
            titleStr = "";
        }
        if (mAllinWebViewConfig.isFloatingTitleBarEnabled()) {
            mTvFloatingTitle.setText(titleStr);
        } else {
            mTvFixedTitle.setText(titleStr);
        }
        
    }

    public void refreshTitle(String title) {
        // The comparison is with the title from the config, which never changes, not with the text
        // on screen. A title equal to the configured one is therefore never reapplied.
        if (title.equals(mTitleStr)) {
            return;
        }
        setTitleText(title);
    }

    private void initWebViewSetting() {
        registerBridges();
        addBridgeParameters();
        // A title sent by the page is used only when no title was configured and it has fewer than
        // 10 characters. For example, "Home" (4) is shown, but "Account Settings" (16) is ignored.
        mAllinWebView.setAllinWebChromeClientListener(new AllinWebChromeClientListener() {
            @Override
            public void onReceivedTitle(String title) {
                if (TextUtils.isEmpty(mTitleStr) && title.length() < 10) {
                    setTitleText(title);
                }
            }

            @Override
            public void onProgressChanged(int newProgress) {

            }
        });
        mAllinWebView.registerBridges(mAllinWebViewConfig.getBridgeList());
        mAllinWebView.addWebChromeClient(mAllinWebViewConfig.getWebChromeClientProxy());
        mAllinWebView.setLoadUrlCompletedListener(mAllinWebViewConfig.getLoadUrlCompletedListener());
        mAllinWebView.setInterceptBridgeFunNameListener(mAllinWebViewConfig.getInterceptBridgeFunNameListener());
        mAllinWebView.setInterceptLoadingUrlListener(mAllinWebViewConfig.getInterceptLoadingUrlListener());
        // The timeout enable flag, duration and URL are passed together, and setTitleText blanks
        // the title once the web view reports a timeout.
        mAllinWebView.setTimeoutEnable(mAllinWebViewConfig.isTimeoutEnable());
        mAllinWebView.setTimeoutMills(mAllinWebViewConfig.getTimeoutMillis());
        mAllinWebView.setTimeoutUrl(mAllinWebViewConfig.getTimeoutUrl());
        // The page-driven visibility is applied to both close buttons, so a hidden bar's button
        // keeps the same state as the visible one. The null checks guard against either button not
        // having been found.
        mAllinWebView.setCloseButtonVisibilityListener((visibility) -> {
            if (mFloatingCloseBtn != null) {
                mFloatingCloseBtn.setVisibility(visibility);
            }
            if (mFixedCloseBtn != null) {
                mFixedCloseBtn.setVisibility(visibility);
            }
        });
        mAllinWebView.setCloseContainerListener(this::finish);
        // Lets the page drive the title through refreshTitle, which skips a title equal to the
        // configured one.
        mAllinWebView.setRefreshTitleListener(this::refreshTitle);
        if (mAllinWebViewConfig.isHideProgressBar()) {
            mAllinWebView.hideProgressBar();
        }
        // Cookies are added before loadUrl, so they are in place when the first request for the
        // page starts.
        mAllinWebView.addCookie(mAllinWebViewConfig.getCookieMap());
        mAllinWebView.loadUrl(mUrl);
        Flog.d(TAG, "loadUrl -> " + mUrl);
    }

    /**
     * 注册配置中的bridge
     */
    private void registerBridges() {
        // A null or empty list is skipped. That is always the case when the container was built
        // without a bundle.
        if (mBridgeList != null && !mBridgeList.isEmpty()) {
            mAllinWebView.registerBridges(mBridgeList);
        }
    }

    private void addBridgeParameters() {
        Map<String, Map<String, Object>> bridgeParameters = mAllinWebViewConfig.getBridgeParameters();
        if (bridgeParameters != null && !bridgeParameters.isEmpty()) {
            Set<String> set = bridgeParameters.keySet();
            for (String name : set) {
                Map<String, Object> parameter = bridgeParameters.get(name);
                // Entries with an empty name or a null parameter map are dropped, and the rest are
                // passed to the web view one name at a time.
                if (!TextUtils.isEmpty(name) && parameter != null) {
                    mAllinWebView.addBridgeParameters(name, parameter);
                }
            }
        }
    }

    @Override
    protected int backgroundColor() {
        // A transparent background lets whatever lies behind the container show around a web area
        // that is smaller or has rounded corners.
        return Color.TRANSPARENT;
    }

    @Override
    protected String groupId() {
        return "web_view";
    }

    @Override
    protected String viewId() {
        return "allin_web_frame_view";
    }

    @Override
    protected void onBackPressed() {
        goBack();
    }

    public AllinWebView getAllinWebView() {
        return mAllinWebView;
    }

    /**
     * 返回键处理
     */
    private void goBack() {
        // Back is resolved in a fixed order. First a configured interceptor may consume it, then
        // the web view may step back in its own history, and only when neither handles it does the
        // container finish.
        if (mAllinWebViewConfig != null && mAllinWebViewConfig.getInterceptBackPressedListener() != null &&
                mAllinWebViewConfig.getInterceptBackPressedListener().interceptBack(mAllinWebView)) {
            return;
        }
        if (mAllinWebView != null && mAllinWebView.handleGoBack()) {
            return;
        }
        finish();
    }

    @Override
    public void finish() {
        // The finish listener is told before the web view is destroyed, so at that moment the view
        // still exists. Setting the field to null afterwards makes later goBack, setTitleText and
        // close-button callbacks skip the destroyed view.
        if (mAllinWebActivityFinishListener != null) {
            mAllinWebActivityFinishListener.finish();
        }
        if (mAllinWebView != null) {
            mAllinWebView.destroy();
            mAllinWebView = null;
        }
        super.finish();
    }
}
