/*
 * Shows a full-screen web page whose URL, title, orientation and bar visibility come from the
 * launching Intent extras. onCreate reads the extras in processIntent before initView, which
 * builds the web view, applies the requested orientation and bar states, wires the back, forward,
 * reload and return buttons, and loads the URL or finishes when it is empty. Navigation buttons
 * are disabled when pressed and re-enabled in onLoadPageFinish from the web view's history. Bar
 * visibility is recomputed on each configuration change, with the hide flags taking precedence.
 * Downloads are handed to an external browser instead of being handled in the page.
 */
package com.teltatra.sdk.allin.plugin.quickjump.internal.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.view.AllinFullScreenActivity;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebChromeClientProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebViewDownloadListenerProxy;

/**
 * WebView Activity，用于快速跳转等操作的网页浏览
 */
public class QuickJumpWebViewActivity extends AllinFullScreenActivity {
    private static final String TAG = "QuickJumpWebViewActivity";

    //url 链接地址
    public static final String EXTRA_URL = "extra_url";
    //标题
    public static final String EXTRA_TITLE = "extra_title";
    //横竖屏方向
    public static final String EXTRA_ORIENTATION = "orientation";
    //隐藏整个工具栏 包括前进 后退 刷新
    public static final String EXTRA_HIDE_TOOLBAR = "hide_toolbar";
    //隐藏 头部的标题部分
    public static final String EXTRA_HIDE_TITLE = "hide_title";

    /**
     * 隐藏加载进度条 目前无用
     */
    public static final String EXTRA_HIDE_PROGRESS = "hide_progress";


    /**
     * Created in code rather than from the layout and added to the container in initView.
     */
    private AllinWebView mAllinWebView;
    private String originUrl;
    private String titleStr;
    private TextView titleTV;
    private LinearLayout backArea; //后退区域
    private LinearLayout forwardArea; //前进区域
    private LinearLayout reloadArea; //刷新
    private LinearLayout backGameArea; //返回游戏
    private RelativeLayout titleBarArea;  //头部部分
    private LinearLayout bottomBarArea;   //工具栏整体部分
    //工具栏方向
    private AllInWebViewOrientation allInWebViewOrientation = AllInWebViewOrientation.Default;
    private boolean hideTitle;
    private boolean hideToolBar;
    protected int activityOrientation; //activity方向  1 竖屏  2 横屏

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayout(this, "allin_teltatra_quick_jump_web_layout"));
        // Must come before initView, which reads the URL, title, orientation and hide flags filled
        // in here.
        processIntent(getIntent());
        initView();
    }

    private void initView() {
        mAllinWebView = new AllinWebView(this);
        FrameLayout containerView = findViewById(ResUtil.getId(this, "webview_layout"));
        // Inserted at index 0 so the other children of the container are drawn on top of the web
        // page.
        containerView.addView(mAllinWebView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        titleBarArea = findViewById(ResUtil.getId(this, "titleBarArea"));
        backArea = findViewById(ResUtil.getId(this, "backArea"));
        forwardArea = findViewById(ResUtil.getId(this, "forwardArea"));
        reloadArea = findViewById(ResUtil.getId(this, "reloadArea"));
        backGameArea = findViewById(ResUtil.getId(this, "backgame"));
        bottomBarArea = findViewById(ResUtil.getId(this, "bottomBar"));
        //横竖屏设置
        setWebViewOrientation(allInWebViewOrientation);
        if (hideToolBar) {
            updateToolBarStatus(false);
        }
        updateTitleStatus(hideTitle);

        backArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAllinWebView.canGoBack()) {
                    // Disabled until onLoadPageFinish re-enables it, so repeated taps cannot queue
                    // several navigations during one load.
                    backArea.setEnabled(false);
                    mAllinWebView.goBack();
                }
            }
        });

        forwardArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAllinWebView.canGoForward()) {
                    forwardArea.setEnabled(false);
                    mAllinWebView.goForward();
                }
            }
        });

        reloadArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-enabled by onLoadPageFinish when the reloaded page finishes.
                reloadArea.setEnabled(false);
                mAllinWebView.reload();
            }
        });

        backGameArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both start disabled since there is no history until the first page finishes loading.
        backArea.setEnabled(false);
        forwardArea.setEnabled(false);
        //初始化ui
        adapterViewByOrientation();

        mAllinWebView.addWebViewClient(new QuickJumpWebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

                // Refreshes the three navigation buttons after every finished page load.
                QuickJumpWebViewActivity.this.onLoadPageFinish();
            }

        });

        mAllinWebView.addWebChromeClient(new WebChromeClientProxy() {
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                // A title given in the extras wins; the page title is used only when none was
                // supplied.
                if (!TextUtils.isEmpty(titleStr)) return;
                //自加载标题
                if (!TextUtils.isEmpty(s)) {
                    titleTV.setText(s);
                }
            }
        });

        mAllinWebView.setDownloadListener(new WebViewDownloadListenerProxy() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // 在这里处理下载操作
                try {
                    // The main activity starts the browser with FLAG_ACTIVITY_NEW_TASK; any
                    // failure, such as no activity able to handle the URL, is only printed.
                    Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
                    //直接打开系统浏览器
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //设置标题
        titleTV = findViewById(ResUtil.getId(this, "title_tv"));
        if (!TextUtils.isEmpty(titleStr)) {
            titleTV.setText(titleStr);
        }
        //设置url地址
        if (TextUtils.isEmpty(originUrl)) {//url 为空
            //关闭webview
            finish();
            return;
        }
        mAllinWebView.loadUrl(originUrl);
    }

    /**
     * 处理intent 传参
     */
    private void processIntent(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // Without extras every field keeps its default: null URL, no title, bars shown and
            // Default orientation.
            if (bundle == null) return;
            originUrl = bundle.getString(EXTRA_URL);
            Flog.d(TAG, "url:" + originUrl);
            titleStr = bundle.getString(EXTRA_TITLE);
            hideToolBar = bundle.getBoolean(EXTRA_HIDE_TOOLBAR);
            hideTitle = bundle.getBoolean(EXTRA_HIDE_TITLE);
            // A missing orientation extra reads as 0 from getInt before being mapped by
            // valueInstance.
            allInWebViewOrientation = AllInWebViewOrientation.valueInstance(bundle.getInt(EXTRA_ORIENTATION));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (mAllinWebView != null) {
            // Back walks the web history first and leaves the activity only when there is no
            // earlier page.
            if (mAllinWebView.canGoBack()) {
                //网页后退
                mAllinWebView.goBack();
            } else {
                //退出webview页面
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources() != null && getResources().getConfiguration() != null) {
            // Takes the new orientation from the resources, then re-applies the bar layout for it.
            activityOrientation = getResources().getConfiguration().orientation; //更新当前屏幕方向
            adapterViewByOrientation();
        }
    }


    public void setWebViewOrientation(AllInWebViewOrientation webViewOrientation) {
        if (getResources() != null && getResources().getConfiguration() != null) {
            activityOrientation = getResources().getConfiguration().orientation;
            switch (webViewOrientation) {
                case Portrait:
                    // A change is requested only when the current orientation differs from the
                    // wanted one.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        //设置竖屏
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        // Set to the target at once, before the rotation is applied, so bar logic
                        // run right after sees the requested orientation.
                        activityOrientation = Configuration.ORIENTATION_PORTRAIT;
                    }
                    break;
                case Landscape:
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        //设置横屏
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        activityOrientation = Configuration.ORIENTATION_LANDSCAPE;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 控制工具栏状态
     */
    public void updateToolBarStatus(final boolean visible) {
        // Stored so adapterViewByOrientation skips its work while the bars are hidden, keeping
        // them hidden across rotations.
        hideToolBar = !visible;
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // The title bar can be shown only in portrait; in landscape it is hidden even when
                // visible is true.
                if (QuickJumpWebViewActivity.this.activityOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    QuickJumpWebViewActivity.this.titleBarArea.setVisibility(visible ? View.VISIBLE : View.GONE);
                } else {
                    QuickJumpWebViewActivity.this.titleBarArea.setVisibility(View.GONE);
                }
                QuickJumpWebViewActivity.this.bottomBarArea.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * 更新标题栏状态 hideTitle 为 true 时隐藏标题栏
     */
    private void updateTitleStatus(boolean hideTitle) {
        // Only hides; a false value leaves the title bar as it is.
        if (hideTitle) {
            titleBarArea.setVisibility(View.GONE);
        }
    }


    /**
     * 加载页面完成
     */
    public void onLoadPageFinish() {
        // Back and forward follow the web view history, e.g. on the first page both stay disabled.
        reloadArea.setEnabled(true);
        backArea.setEnabled(mAllinWebView.canGoBack());
        forwardArea.setEnabled(mAllinWebView.canGoForward());
    }

    /**
     * 根据横竖屏适应view
     */
    private void adapterViewByOrientation() {
        // When the toolbar is hidden no bar is touched, so the hidden state set by
        // updateToolBarStatus survives rotation.
        if (hideToolBar) return;
        if (getResources() != null && getResources().getConfiguration() != null
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the title bar is hidden and only the bottom bar shows.
            titleBarArea.setVisibility(View.GONE);
            bottomBarArea.setVisibility(View.VISIBLE);
        } else {
            // In portrait the title bar comes back unless hidden through the extras.
            if (!hideTitle) {
                titleBarArea.setVisibility(View.VISIBLE);
            }
            bottomBarArea.setVisibility(View.VISIBLE);
        }
    }



    public static void start(final Activity activity, final Bundle extras) {
        Intent intent = new Intent(activity, QuickJumpWebViewActivity.class);
        intent.putExtras(extras);
        // Launched for a result with a fixed request code, so the caller's onActivityResult is
        // invoked when this activity finishes.
        activity.startActivityForResult(intent, 20100);
    }

}
