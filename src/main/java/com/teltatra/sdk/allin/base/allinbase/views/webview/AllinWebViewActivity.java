/*
 * Shows a full-screen web page whose URL, title, bridges, listeners, cookies and layout all come
 * from an AllinWebViewConfig, found by an id passed as an intent extra. onCreate inflates the
 * layout, then initConfig copies the config into fields, then initView sizes the container, sets
 * up both title bars, creates the AllinWebView and hands off to initWebViewSetting, which wires
 * everything and loads the URL last. Titles go to the floating bar when it is enabled and to the
 * fixed bar otherwise. Back and close paths try an interceptor and the web history before
 * finishing, and the web view is destroyed by whichever of finish or onDestroy runs first.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.interfaces.SingleClickListener;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.view.AllinFullScreenActivity;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.BaseBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.AllinWebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.holders.AllinWebViewConfigHolder;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AddAllinWebViewListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AllinWebActivityFinishListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AllinWebActivityOnActivityResultListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AllinWebChromeClientListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class AllinWebViewActivity extends AllinFullScreenActivity {
    public static final String TAG = "AllinWebViewActivity";
    public static final String CONFIG_ID_KEY = "web_config_id";

    private AllinWebView mAllinWebView;
    private List<BaseBridge> mBridgeList;
    private String mUrl;
    private String mTitleStr;
    private AllinWebActivityFinishListener mAllinWebActivityFinishListener;
    private AllinWebActivityOnActivityResultListener mAllinWebActivityOnActivityResultListener;
    private AddAllinWebViewListener mAddAllinWebViewListener;
    private AllinWebViewConfig mAllinWebViewConfig;
    private TextView mTvFixedTitle;
    private TextView mTvFloatingTitle;
    private ImageView mFixedCloseBtn;
    private ImageView mFloatingCloseBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayout(this, "allin_teltatra_base_activity_allin_web_view"));
        initConfig();
        initView();
    }


    // 1.解析传过来的活动参数
    private void initConfig() {

        // Without extras the builder's defaults become the config and the early return leaves the
        // URL, title, bridge and listener fields unset.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            mAllinWebViewConfig = new AllinWebViewConfig.Builder().build();
            return;
        }
        String configId = extras.getString(CONFIG_ID_KEY, "");
        mAllinWebViewConfig = AllinWebViewConfigHolder.getInstance().getWebViewConfig(configId);

        // Orientation is requested only when the API level is not exactly Android 8.0 (API 26);
        // there the activity keeps the orientation it already has.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES
                .O
        ) {
            // android 8.0 禁止设置横竖屏
            if (mAllinWebViewConfig.getActivityLandscape()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }


        // These copies are read later by initView, initWebViewSetting, finish and
        // onActivityResult, so initConfig must run before initView.
        mBridgeList = mAllinWebViewConfig.getBridgeList();
        mUrl = mAllinWebViewConfig.getUrl();
        mTitleStr = mAllinWebViewConfig.getTitleStr();
        mAllinWebActivityFinishListener = mAllinWebViewConfig.getAllinWebActivityFinishListener();
        mAllinWebActivityOnActivityResultListener = mAllinWebViewConfig.getAllinWebActivityOnActivityResultListener();
        mAddAllinWebViewListener = mAllinWebViewConfig.getAddAllinWebViewListener();
    }


    //2.初始化activity布局
    private void initView() {
        LinearLayout parentLayout = findViewById(ResUtil.getId(this, "ll_web_parent_layout"));
        // Only positive sizes are used, in pixels; zero or negative falls back to MATCH_PARENT, so
        // a width of 600 gives 600 px and a width of 0 fills the parent.
        int wideWidth = mAllinWebViewConfig.getWebViewWidth() > 0 ? mAllinWebViewConfig.getWebViewWidth() : LinearLayout.LayoutParams.MATCH_PARENT;
        int wideHeight = mAllinWebViewConfig.getWebViewHeight() > 0 ? mAllinWebViewConfig.getWebViewHeight() : LinearLayout.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(wideWidth, wideHeight);
        parentLayout.setLayoutParams(layoutParams);
        // The outline is a rounded rectangle over the view's current bounds, and clipping to it
        // rounds the drawn corners of the whole web area.
        if (mAllinWebViewConfig.getWebViewRoundCorner() > 0) {
            parentLayout.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mAllinWebViewConfig.getWebViewRoundCorner());
                }
            });
            parentLayout.setClipToOutline(true);
        }
        initFixedTitleBar();
        initFloatingTitleBar();
        // mAllinWebView is still null at this point, so setTitleText skips its timeout check and
        // shows the configured title as given.
        setTitleText(mTitleStr);

        FrameLayout loadWebLayout = findViewById(ResUtil.getId(this, "load_web_layout"));
        mAllinWebView = new AllinWebView(this, mAllinWebViewConfig.getTag());
        mAllinWebView.registerBridgeObserver(
                AllinWebViewManager.getInstance().getBridgeObserverSet()
        );
        // Index 0 puts the web view first among the container's children, so the other children of
        // load_web_layout draw over it.
        loadWebLayout.addView(mAllinWebView, 0,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );
        if (mAddAllinWebViewListener != null) {
            // The listener gets the web view before bridges, listeners, cookies and the URL are
            // applied to it.
            mAddAllinWebViewListener.success(mAllinWebView);
        }
        initWebViewSetting();
    }


    private void initFixedTitleBar() {
        // The back button walks web history through goBack, while the close button finishes the
        // activity at once; the four config flags below only toggle visibility.
        RelativeLayout titleBar = findViewById(ResUtil.getId(this, "fixed_title_bar"));
        ImageView backButton = findViewById(ResUtil.getId(this, "iv_fixed_back"));
        backButton.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                goBack();
            }
        });
        mTvFixedTitle = findViewById(ResUtil.getId(this, "tv_fixed_title"));
        mFixedCloseBtn = findViewById(ResUtil.getId(this, "iv_fixed_close"));
        mFixedCloseBtn.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                finish();
            }
        });
        titleBar.setVisibility(mAllinWebViewConfig.isFixedTitleBarEnabled() ?
                View.VISIBLE : View.GONE);

        mTvFixedTitle.setVisibility(mAllinWebViewConfig.isHideFixedTitle() ?
                View.GONE : View.VISIBLE);

        mFixedCloseBtn.setVisibility(mAllinWebViewConfig.isFixedTitleCloseBtnEnabled() ?
                View.VISIBLE : View.GONE);
        backButton.setVisibility(mAllinWebViewConfig.isFixedLTitleBackBtnEnabled() ?
                View.VISIBLE : View.GONE);
    }


    private void initFloatingTitleBar() {
        // Same wiring as the fixed bar, but driven by the floating flags; both bars can be visible
        // together, yet titles are written only to one of them.
        RelativeLayout titleBar = findViewById(ResUtil.getId(this, "floating_title_bar"));
        ImageView backButton = findViewById(ResUtil.getId(this, "iv_floating_back"));

        backButton.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                goBack();
            }
        });
        mTvFloatingTitle = findViewById(ResUtil.getId(this, "tv_floating_title"));
        mFloatingCloseBtn = findViewById(ResUtil.getId(this, "iv_floating_close"));
        mFloatingCloseBtn.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                finish();
            }
        });
        titleBar.setVisibility(mAllinWebViewConfig.isFloatingTitleBarEnabled() ?
                View.VISIBLE : View.GONE);
        mFloatingCloseBtn.setVisibility(mAllinWebViewConfig.isFloatTitleCloseBtnEnabled() ?
                View.VISIBLE : View.GONE);
        mTvFloatingTitle.setVisibility(mAllinWebViewConfig.isHideFloatTitle() ?
                View.GONE : View.VISIBLE);
        backButton.setVisibility(mAllinWebViewConfig.isFloatTitleBackBtnEnabled() ?
                View.VISIBLE : View.GONE);
    }


    /**
     * A timed-out web view blanks the title instead of showing the requested text.
     */
    private void setTitleText(String str) {
        if (mAllinWebViewConfig == null) {
            return;
        }
        if (mAllinWebView != null) {
            if (mAllinWebView.isTimeout()) {
                str = "";
            }
        }
        if (mAllinWebViewConfig.isFloatingTitleBarEnabled()) {
            mTvFloatingTitle.setText(str);
        } else {
            mTvFixedTitle.setText(str);
        }
    }


    /**
     * Called by the web view's refresh-title listener; it compares against the configured title,
     * not the text on screen, so a title equal to the configured one is ignored.
     */
    public void refreshTitle(String title) {
        if (title.equals(mTitleStr)) {
            return;
        }
        setTitleText(title);
    }


    // 3.WebView 相关设置
    private void initWebViewSetting() {
        registerBridges();
        addBridgeParameters();
        mAllinWebView.setAllinWebChromeClientListener(new AllinWebChromeClientListener() {
            @Override
            public void onReceivedTitle(String title) {
                // Page titles are applied only when no title was configured, so a configured title
                // is never replaced by the document title here.
                if (TextUtils.isEmpty(mTitleStr)) {
                    // 如果传递过来的标题为空，则使用web中的title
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
        mAllinWebView.setTimeoutEnable(mAllinWebViewConfig.isTimeoutEnable());
        mAllinWebView.setTimeoutMills(mAllinWebViewConfig.getTimeoutMillis());
        mAllinWebView.setTimeoutUrl(mAllinWebViewConfig.getTimeoutUrl());
        // The visibility value from the web view is applied to the fixed and floating close
        // buttons alike.
        mAllinWebView.setCloseButtonVisibilityListener(visible -> {
            if (mFloatingCloseBtn != null) {
                mFloatingCloseBtn.setVisibility(visible);
            }
            if (mFixedCloseBtn != null) {
                mFixedCloseBtn.setVisibility(visible);
            }
        });
        // Closing the container from the web side goes through this class's finish, so the finish
        // listener still runs and the web view is destroyed.
        mAllinWebView.setCloseContainerListener(this::finish);
        mAllinWebView.setRefreshTitleListener(this::refreshTitle);
        if (mAllinWebViewConfig.isHideProgressBar()) {
            mAllinWebView.hideProgressBar();
        }
        // Cookies and every listener are set before loadUrl is called, so the ordering above must
        // stay ahead of this call.
        mAllinWebView.addCookie(mAllinWebViewConfig.getCookieMap());
        mAllinWebView.loadUrl(mUrl);
        Flog.d(TAG, "loadUrl -> " + mUrl);
    }


    // 注册js回调
    private void registerBridges() {
        // A null or empty bridge list registers nothing.
        if (mBridgeList != null && !mBridgeList.isEmpty()) {
            mAllinWebView.registerBridges(mBridgeList);
        }
    }

    // 添加 bridge 参数
    private void addBridgeParameters() {
        // Each outer key names a target for its parameter map; entries with an empty key or a null
        // map are skipped.
        Map<String, Map<String, Object>> bridgeParameters = mAllinWebViewConfig.getBridgeParameters();
        if (bridgeParameters != null && !bridgeParameters.isEmpty()) {
            Set<String> keys = bridgeParameters.keySet();
            for (String key : keys) {
                Map<String, Object> parameters = bridgeParameters.get(key);
                if (!TextUtils.isEmpty(key) && parameters != null) {
                    mAllinWebView.addBridgeParameters(key, parameters);
                }
            }
        }
    }

    public AllinWebView getAllinWebView() {
        return mAllinWebView;
    }


    @Override
    protected void onDestroy() {
        if (mAllinWebView != null) {
            mAllinWebView.destroy();
            mAllinWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 系统返回键时,如果栈顶的界面与当前界面相同,则直接finish当前界面
        KwaiFrameView view = KwaiFrameViewManager.getInstance().getTopVisibleView();
        if (view != null) {
            Activity activity = view.getActivity();
            Activity currentTopActivity = ActivityLifeCycleManager.ins().getLastActivity();
            if (activity instanceof AllinWebViewActivity && activity == currentTopActivity) {
                view.finish();
                return;
            }
        }
        // Otherwise the web view's own history is tried first, and the default back handling,
        // which finishes the activity, runs only when it reports nothing to go back to.
        if (mAllinWebView != null && mAllinWebView.handleGoBack()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Title-bar back: a config interceptor that returns true stops everything, then web history is
     * tried, and only then does the activity finish; unlike onBackPressed it skips the frame-view
     * check.
     */
    private void goBack() {
        if (mAllinWebViewConfig != null && mAllinWebViewConfig.getInterceptBackPressedListener() != null
                && mAllinWebViewConfig.getInterceptBackPressedListener().interceptBack(mAllinWebView)) {
            return;
        }
        if (mAllinWebView != null && mAllinWebView.handleGoBack()) {
            return;
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only after the base class has handled them.
        if (mAllinWebActivityOnActivityResultListener != null) {
            mAllinWebActivityOnActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        // The finish listener runs before the web view is destroyed.
        if (mAllinWebActivityFinishListener != null) {
            mAllinWebActivityFinishListener.finish();
        }
        // Nulling the field after destroy makes onDestroy skip a second destroy call.
        if (mAllinWebView != null) {
            mAllinWebView.destroy();
            mAllinWebView = null;
        }
        super.finish();
    }

}
