/*
 * Hosts a wiki web page in a styleable web view container that has a toolbar with back, forward,
 * reload and close buttons, a loading overlay that swallows taps, and notch-aware toolbar padding.
 * initView(Object) reads icon paths and launch parameters, binds the layout views, and sets up the
 * AllinWebView with JS bridges, a timeout page, font interception and full-screen custom views,
 * then loads the stored h5 URL. A lifecycle listener registered with the activity manager tracks
 * orientation, reapplies immersive flags on resume and turns Back into close. The container
 * observer removes that listener when the container is destroyed. The overlay is shown on reload
 * and hidden when a page commits, when the load times out, or after 20 seconds.
 */
package com.teltatra.sdk.allin.plugin.wiki.webview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltatra.sdk.allin.base.allinbase.entity.NotchProperty;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleListenerImpl;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.notchscreentool.NotchScreenManager;
import com.teltatra.sdk.allin.base.allinbase.utils.NetworkUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.ReloadBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.ContainerType;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.ContainerObserver;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebChromeClientProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebViewClientProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebViewObserverProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.base.BaseStyleableWebView;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.data.AllinSDKGameData;
import com.teltatra.sdk.allin.plugin.wiki.WikiManager;
import com.teltatra.sdk.allin.plugin.wiki.bridge.DataTransferBridge;
import com.teltatra.sdk.allin.plugin.wiki.bridge.GetOrientationForWiki;
import com.teltatra.sdk.allin.plugin.wiki.bridge.OpenOutsideBrowser;
import com.teltatra.sdk.allin.plugin.wiki.bridge.SetGravitySwitchForWiki;
import com.teltatra.sdk.allin.plugin.wiki.bridge.SetSoftKeyBoardBridge;
import com.teltatra.sdk.allin.plugin.wiki.listener.WikiFinisiListener;
import com.teltatra.sdk.allin.plugin.wiki.utils.NinePatchBitmapFactory;
import com.teltatra.sdk.allin.plugin.wiki.utils.ResDownloader;
import com.teltatra.sdk.allin.plugin.wiki.utils.ResHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>
 * desc   :  wiki 页面容器
 * </p>
 */
public class WikiC1WebView extends BaseStyleableWebView {
    private static final String TAG = "WikiC1WebView";
    /**
     * Set as the web view's tag in initMainWebView.
     */
    private static final String BIZ_NAME = "wiki";
    private Activity activity;
    /**
     * Twenty seconds (20 * 1000 = 20000 ms), used both as the web view's load timeout and as the
     * delay after which a reload hides the loading overlay.
     */
    private final long mTimeoutMills = 20 * 1000;

    /**
     * 页面需要显示的数据
     */
    public String mToolbarPortIconRes;
    public String mToolbarOrinIconRes;
    public String mLoadingIconRes;
    public String mLeftIconRes; // 左
    public String mRightIconRes; // 右
    public String mRefreshIconRes; // 刷新
    public String mCloseIconRes; // 关闭
    /**
     * Path of the local page shown on load timeout; addTimeoutWebView turns it into a file URL
     * only when it is non-empty.
     */
    public String mHtmlRes;
    /**
     * 主webView用于展示wiki数据
     */
    private AllinWebView allinWebView;
    private RelativeLayout mContainer;//总布局
    private LinearLayout mLoadingContainer; // 加载页面
    private ImageView mLoading; // 加载页面
    /**
     * Shown and hidden together with the loading container; its click listener consumes taps, so
     * the page underneath can't be touched while it is visible.
     */
    private View mMaskLayer; // 遮罩图层
    private RelativeLayout mToolBar; // 工具栏
    private ImageView mBackImg; // 左
    private ImageView mForwardImg; // 右
    private ImageView mReloadImg; // 刷新
    private ImageView mFinishImg; // 关闭
    /**
     * Full-screen custom view handed over by the page, and its callback; mVideoView is set only
     * while such a view is added to the layout.
     */
    private View mVideoView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Cached notch measurements; null until NotchScreenManager answers with non-null info, and
     * while it is null, orientation changes skip toolbar padding.
     */
    private NotchProperty mNotchProperty;
    /**
     * Last orientation seen by the lifecycle listener; it starts at 0, which is
     * Configuration.ORIENTATION_UNDEFINED, so the first reported portrait or landscape value
     * counts as a change.
     */
    private int mOrientation;
    //toolbar留海适配时初始大小
    private int initialPaddingLeftForToolBar, initialPaddingTopForToolBar, initialPaddingRightForToolBar, initialPaddingBottomForToolBar;


    /**
     * Static, so every instance sees the value written by the latest initData; the font
     * interceptor also derives the allowed CORS origin from it.
     */
    public static String h5url;

    /**
     * 动态传的参数
     */
    public Map<String, Object> extensionData;
    /**
     * 接受回调引用
     */
    public WikiFinisiListener finishListener;

    /**
     * Captured from DataTransferBridge when the bridges are registered, and passed to
     * finishListener by both the close button and Back.
     */
    private JSONObject teamData;

    /**
     * Passes null as the base class's third argument; all view setup happens later, in
     * initView(Object).
     */
    public WikiC1WebView(Context context, WebViewConfig webViewConfig) {
        super(context, webViewConfig, null);

    }

    /**
     * Builds the container in a fixed order. initData runs first because initView reads the icon
     * paths it sets. initView runs before initMainWebView and initEvent because their listeners
     * use the bound views. Notch padding is applied only outside activity containers. The
     * lifecycle listener created here is registered globally with ActivityLifeCycleManager, so it
     * is unregistered through the container observer when the container is destroyed.
     */
    @Override
    public void initView(Object object) {
        activity = ActivityLifeCycleManager.ins().getLastActivity();
        initData();
        initView();
        initMainWebView();
        initEvent();
        if (needAdapterNotchScreen()) {
            adapterNotchScreen();
        }

        // Kept in a local variable so the destroy observer below can remove exactly this instance.
        ActivityLifeCycleListenerImpl lifeCycleListener = new ActivityLifeCycleListenerImpl() {
            @Override
            public void onConfigurationChanged(Activity activity, Configuration newConfig) {
                super.onConfigurationChanged(activity, newConfig);
                // 判断新的屏幕方向的一些处理
                if (mOrientation != newConfig.orientation) {
                    mOrientation = newConfig.orientation;

                    if (mNotchProperty != null && needAdapterNotchScreen()) {
                        onAdapterNotchScreen(mNotchProperty);
                    }
                }
            }

            @Override
            public void onResume(Activity activity) {
                super.onResume(activity);
                if (activity == null) {
                    return;
                }

                // The hide-navigation and fullscreen flags are set on the resumed activity's decor
                // view every time it resumes.
                View decorView = activity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏
                                | View.SYSTEM_UI_FLAG_FULLSCREEN // 设置全屏模式
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // 设置沉浸式模式，启动导航栏会暂时显示，隐藏一段时间后也隐藏
                );
            }

            /**
             * 处理 back 事件
             */
            @Override
            public boolean onKeyDown(Activity act, int keyCode, KeyEvent event) {
                // Back is consumed while the view is shown, and closes it as the close button does.
                if (keyCode == KeyEvent.KEYCODE_BACK && isAttachedToWindow()) {
                    if (finishListener != null) {
                        finishListener.onActivityFinish(teamData);
                    }
                    close();
                    return true;
                }
                // Other keys, and Back while this view is not attached to a window, go to the
                // default handling.
                return super.onKeyDown(act, keyCode, event);
            }
        };
        ActivityLifeCycleManager.ins().addActivityLifeCycleListener(lifeCycleListener);
        // The container's end removes the listener, so a closed wiki hears no more activities.
        getContainerObserverProxy().add(new ContainerObserver() {
            @Override
            public void onContainerDestroy() {
                ActivityLifeCycleManager.ins().removeActivityLifeCycleListener(lifeCycleListener);
            }
        });
    }

    /**
     * True only when a config exists and its container type is not ACTIVITY; containers hosted in
     * an activity skip toolbar notch padding here.
     */
    private boolean needAdapterNotchScreen() {
        WebViewConfig webViewConfig = getWebViewConfig();
        return webViewConfig != null && webViewConfig.getContainerType() != ContainerType.ACTIVITY;
    }

    private void initData() {
        // 初始化资源
        mCloseIconRes = ResHelper.getResourcePathForCache(getContext(), "close");
        mLeftIconRes = ResHelper.getResourcePathForCache(getContext(), "back");
        mRightIconRes = ResHelper.getResourcePathForCache(getContext(), "forward");
        mRefreshIconRes = ResHelper.getResourcePathForCache(getContext(), "refresh");
        // The "404" entry is the local page that addTimeoutWebView later uses as the timeout URL.
        mHtmlRes = ResHelper.getResourcePathForCache(getContext(), "404");
        mLoadingIconRes = ResHelper.getResourcePathForCache(getContext(), "loading");
        // The short background is the one applied to the toolbar, through uploadToolbarImage in
        // initView.
        mToolbarPortIconRes = ResHelper.getResourcePathForCache(getContext(), "short-bg");
        mToolbarOrinIconRes = ResHelper.getResourcePathForCache(getContext(), "long-bg");
        // 初始化 动态数据
        h5url = WikiManager.getIns().getH5url();
        extensionData = WikiManager.getIns().getParams();
        // May be null; every call to onActivityFinish in this class checks it first.
        finishListener = WikiManager.getIns().getListener();
    }

    /**
     * Bridges, timeout handling and settings are all in place before loadUrl, the last step, so
     * the first page already sees the bridge parameters and listeners.
     */
    private void initMainWebView() {
        allinWebView = getAllinWebView();
        allinWebView.setTag(BIZ_NAME);
        addC1WikiJSBridge();
        addTimeoutWebView();
        initMainWebViewSettings();
        allinWebView.loadUrl(h5url, false);
        Flog.d(TAG, "wiki loadUrl -> " + h5url);
    }

    /**
     * Registers the web view's observers. A timeout and a page commit both hide the overlay, the
     * load-completed listener refreshes the toolbar buttons from history, a request interceptor
     * serves cached .ttf files, and a chrome client swaps full-screen custom views in and out.
     */
    private void initMainWebViewSettings() {
        // 隐藏进度条
        allinWebView.hideProgressBar();
        allinWebView.setDefaultText(100);
        // 启动缓存
        allinWebView.setCacheEnable(true);
        // 设置缓存模式
        allinWebView.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置webView 缓存
        allinWebView.setClearDiskFiles(false);

        // 设置观察
        allinWebView.addWebViewObserver(new WebViewObserverProxy() {
            @Override
            public void onTimeout(int errorCode, String message) {
                // A timeout also hides the overlay, so it does not stay over the web view once
                // loading has given up.
                super.onTimeout(errorCode, message);
                mLoadingContainer.setVisibility(GONE);
                mMaskLayer.setVisibility(GONE);
            }
        });
        // 设置网络客户端
        allinWebView.addWebViewClient(new WebViewClientProxy() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                mLoadingContainer.setVisibility(GONE);
                mMaskLayer.setVisibility(GONE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // With no request there is no URL to test, so the default handling applies.
                if (request == null) {
                    return super.shouldInterceptRequest(view, request);
                }
                String url = request.getUrl().toString();
                if (url.endsWith(".ttf")) { // 如果是 .ttf 文件
                    // Keeps the text after the last slash; for example, a URL ending in
                    // /fonts/a.ttf gives a.ttf. A query string after .ttf fails the endsWith test,
                    // and such a font is not intercepted.
                    String fileName = url.substring(url.lastIndexOf("/") + 1);
                    Flog.d(TAG, "shouldInterceptRequest:" + fileName);
                    // 获取应用的私有文件目录
                    File fontDir = new File(view.getContext().getFilesDir(), "font");
                    if (!fontDir.exists()) {
                        // If the directory cannot be created, the font loads from the network as
                        // usual.
                        if (!fontDir.mkdirs()) {
                            Flog.e(TAG, "无法创建 font 目录: " + fontDir.getAbsolutePath());
                            return super.shouldInterceptRequest(view, request);
                        }
                    }
                    // 创建字体文件在指定目录中
                    File fontFile = new File(fontDir, fileName);
                    // A missing font starts a download into fontFile while this request still goes
                    // to the network, so only later loads can use the local copy.
                    if (!fontFile.exists()) {
                        Flog.d(TAG, "字体文件不存在，开始下载");
                        ResDownloader.getInstance().downloadTffFile(url, fontFile);
                        return super.shouldInterceptRequest(view, request);
                    } else {
                        Flog.d(TAG, "本地字体文件路径: " + fontFile.getAbsolutePath());
                        try {
                            // The stream is handed to the WebResourceResponse, from which the
                            // WebView reads the font bytes.
                            FileInputStream inputStream = new FileInputStream(fontFile);
                            WebResourceResponse response = new WebResourceResponse("font/ttf", "UTF-8", inputStream);
                            Map<String, String> corsHeaders = new HashMap<>();
                            // 取 h5 地址的 scheme + host 作为允许的来源
                            int pathStart = h5url.indexOf("/", h5url.indexOf("://") + 3);
                            String h5Head = pathStart < 0 ? h5url : h5url.substring(0, pathStart);
                            // Fonts loaded from CSS are subject to CORS checks, so the response
                            // names the page's origin as allowed.
                            corsHeaders.put("Access-Control-Allow-Origin", h5Head);
                            corsHeaders.put("Access-Control-Allow-Methods", "GET");
                            response.setResponseHeaders(corsHeaders);
                            return response;
                        } catch (Exception e) {
                            Flog.d(TAG, "加载本地字体文件异常: " + e);
                            return super.shouldInterceptRequest(view, request);
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
        // 配置网页加载后的逻辑，处理按钮并启用刷新按钮
        allinWebView.setLoadUrlCompletedListener(webView -> {
            // After each completed load, back and forward follow the web view's history, and
            // reload is re-enabled after its click handler disabled it.
            updateButtonState(mBackImg, webView.canGoBack());
            updateButtonState(mForwardImg, webView.canGoForward());
            updateButtonState(mReloadImg, true);
        });
        // 设置客户端
        allinWebView.addWebChromeClient(new WebChromeClientProxy() {
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // A second show request while a custom view is active ends the old one through its
                // callback and clears the callback, without showing the new view.
                if (mCustomViewCallback != null) {
                    mCustomViewCallback.onCustomViewHidden();
                    mCustomViewCallback = null;
                } else {
                    // Otherwise the window goes fullscreen, the layout two levels above the web
                    // view is hidden, and the custom view is added to the next parent up, filling
                    // it (-1 is MATCH_PARENT).
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // Relies on the web view sitting inside mContainer, where
                    // attachWebViewToParent puts it, with two more ViewGroup levels above.
                    ViewGroup parent = (ViewGroup) ((ViewGroup) allinWebView.getParent()).getParent();
                    parent.setVisibility(GONE);
                    ((ViewGroup) parent.getParent()).addView(view, new ViewGroup.LayoutParams(-1, -1));
                    mVideoView = view;
                    mCustomViewCallback = callback;
                }
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // Acts only when a custom view was shown; the callback is told first so the page
                // leaves its full-screen mode.
                if (mVideoView != null) {
                    if (mCustomViewCallback != null) {
                        mCustomViewCallback.onCustomViewHidden();
                        mCustomViewCallback = null;
                    }

                    // Clearing and then setting FLAG_FULLSCREEN leaves the flag on after the
                    // custom view closes.
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    activity.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                    );

                    // The hidden layout is made visible again only if the custom view was still
                    // attached and the web view's parent still has a parent.
                    if (mVideoView != null && mVideoView.getParent() != null) {
                        ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
                        if (((ViewGroup) allinWebView.getParent()).getParent() != null) {
                            ((ViewGroup) ((ViewGroup) allinWebView.getParent()).getParent()).setVisibility(VISIBLE);
                        }
                    }

                    mVideoView = null;
                }
            }
        });
    }

    /**
     * Registers the JS bridges; those that need a window get the activity captured in
     * initView(Object). Base info parameters are added last, after every bridge is registered.
     */
    private void addC1WikiJSBridge() {
        // 页面跳转
        final OpenOutsideBrowser openOutsideBrowser = new OpenOutsideBrowser();
        allinWebView.registerBridge(openOutsideBrowser);

        // 横竖屏切换
        final SetGravitySwitchForWiki gravitySwitch = new SetGravitySwitchForWiki(activity);
        allinWebView.registerBridge(gravitySwitch);

        //获取当前横竖屏
        GetOrientationForWiki getOrientationForWiki = new GetOrientationForWiki(activity);
        allinWebView.registerBridge(getOrientationForWiki);

        //h5页面内按钮点击的刷新
        ReloadBridge reloadBridge = new ReloadBridge();
        allinWebView.registerBridge(reloadBridge);

        // 软键盘桥接
        SetSoftKeyBoardBridge softKeyBoardBridge = new SetSoftKeyBoardBridge(activity);
        allinWebView.registerBridge(softKeyBoardBridge);

        // 数据传递
        DataTransferBridge dataTransferBridge = new DataTransferBridge();
        allinWebView.registerBridge(dataTransferBridge);
        // teamData is assigned only here, and both close paths pass this value to finishListener.
        teamData = dataTransferBridge.getGameTeam();

        //向js注册参数
        extendJSBridge();
    }

    /**
     * 向js注册参数
     */
    private void extendJSBridge() {
        // Builds the map that the page reads as getBaseInfo. With no game data the method returns
        // before registering anything, so the page gets neither role data nor extensionData.
        Map<String, Object> JsMap = new HashMap<>();
        // 所有游戏基础数据
        AllinSDKGameData gameData = AllinDataManager.getInstance().getGameData();
        if (gameData == null) {
            return;
        }
        // When updateTiming is "3", every server and role value, update-timing included, is sent
        // as an empty string instead of the stored value.
        boolean updateTiming = gameData.updateTiming.equals("3");

        JsMap.put("zone-id", updateTiming ? "" : gameData.zoneId);
        JsMap.put("update-timing", updateTiming ? "" : gameData.updateTiming);
        JsMap.put("server-id", updateTiming ? "" : gameData.serverId);
        JsMap.put("server-name", updateTiming ? "" : gameData.serverName);
        JsMap.put("role-id", updateTiming ? "" : gameData.roleId);
        JsMap.put("role-level", updateTiming ? "" : gameData.roleLevel);
        JsMap.put("role-name", updateTiming ? "" : gameData.roleName);
        JsMap.put("role-power", updateTiming ? "" : gameData.rolePower);
        JsMap.put("role-sex", updateTiming ? "" : gameData.roleSex);
        // extensionData
        Flog.d(TAG, "h5--->extensionData:" + extensionData);
        // A null extensionData becomes an empty map, so the key is present even without launch
        // parameters.
        Map<String, Object> extension = extensionData != null ? extensionData : new HashMap<>();
        JsMap.put("extensionData", extension);

        allinWebView.addBridgeParameters("getBaseInfo", JsMap);

    }

    /**
     * Sets the local timeout page, the 20000 ms limit, a report sent on timeout, and a reload
     * listener that shows the overlay and hides it again after 20 seconds at the latest.
     */
    private void addTimeoutWebView() {
        if (!TextUtils.isEmpty(mHtmlRes)) {
            // Skipped when the 404 path is empty, in which case only the timeout limit and
            // listeners are set.
            String timeoutUrl = "file:///" + mHtmlRes;
            allinWebView.setTimeoutUrl(timeoutUrl);
        }
        allinWebView.setTimeoutMills(mTimeoutMills);
        allinWebView.setAllinWebShowTimeOutListener((errorCode, errorMessage) -> {
            Flog.d(TAG, "start showTimeOutWebView");
            Map<String, Object> args = new HashMap<>();
            args.put("error_code", errorCode);
            args.put("error_msg", errorMessage);
            // Reports the error code and message under the wiki plugin's loading-timeout event.
            Reporter.report("wiki_plugin", "3.6.0", "allin_sdk_wiki_loading_timeout", args);
        });

        // Main-thread handler shared by every reload; because each reload clears it before
        // posting, its queue holds at most one pending hide.
        final Handler handler = new Handler(Looper.getMainLooper());
        allinWebView.setAllinWebReloadListener(() -> {
            Flog.d(TAG, "start webViewReloadListener");
            mLoadingContainer.setVisibility(VISIBLE);
            mMaskLayer.setVisibility(VISIBLE);
            // Cancels the hide left by an earlier reload, so each reload restarts the 20-second
            // window. For example, reloads at 0 s and 15 s hide the overlay at 35 s, not at 20 s.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLoadingContainer.setVisibility(GONE);
                    mMaskLayer.setVisibility(GONE);
                }
            }, mTimeoutMills);
        });
    }

    /**
     * Disabled buttons are drawn at 30% opacity, enabled ones fully opaque.
     */
    private void updateButtonState(ImageView imageView, boolean enable) {
        imageView.setEnabled(enable);
        imageView.setAlpha(enable ? 1.0F : 0.3F);
    }

    /**
     * Dims a pressed toolbar button to half opacity and restores full opacity on release or
     * cancel; returning false leaves the event for the click listener.
     */
    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5F);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1F);
                    break;
            }
            return false;
        }
    };

    private void initEvent() {
        mBackImg.setOnClickListener(v -> {
            // Disabled at once so repeated taps cannot fire several goBack calls; the
            // load-completed listener re-enables it from the history.
            mBackImg.setEnabled(false);
            if (allinWebView.canGoBack()) {
                allinWebView.goBack();
                if (!NetworkUtil.hasNetwork(WikiC1WebView.this.getContext())) {
                    // 无网络就刷一次页面
                    allinWebView.reload();
                }
            }
        });
        mForwardImg.setOnClickListener(v -> {
            // Same pattern as back: the button stays disabled until the next completed load.
            mForwardImg.setEnabled(false);
            if (allinWebView.canGoForward()) {
                allinWebView.goForward();
            }
        });
        mReloadImg.setOnClickListener(v -> {
            // The overlay goes up before reloading; a page commit or timeout takes it down, and
            // the load-completed listener re-enables the button.
            mLoadingContainer.setVisibility(VISIBLE);
            mMaskLayer.setVisibility(VISIBLE);
            allinWebView.reload();
            mReloadImg.setAlpha(0.3F);
            mReloadImg.setEnabled(false);
        });
        // The close button and Back share this sequence: notify the listener with teamData, then
        // close.
        mFinishImg.setOnClickListener(v -> {
            if (finishListener != null) { // 关闭后的回调
                finishListener.onActivityFinish(teamData);
            }
            close();
        });
        mMaskLayer.setOnClickListener(v -> {
            // 控制点击范围 拦截用户事件
            Flog.d(TAG, "消费click");
        });

        mBackImg.setOnTouchListener(touchListener);
        mForwardImg.setOnTouchListener(touchListener);
        mReloadImg.setOnTouchListener(touchListener);
        mFinishImg.setOnTouchListener(touchListener);
    }

    /**
     * Binds the layout views by name through ResUtil, records the toolbar's original padding
     * before any notch padding is applied, and loads the images. If any of the six icon paths is
     * empty, all of them are cleared: the ImageViews keep whatever the layout gave them, the
     * loading view falls back to the bundled gif, and the toolbar keeps its layout background.
     */
    private void initView() {
        mContainer = findViewById(ResUtil.getId(getContext(), "wiki_container"));
        mLoadingContainer = findViewById(ResUtil.getId(getContext(), "wiki_loading_container"));
        mLoading = findViewById(ResUtil.getId(getContext(), "loading"));
        mMaskLayer = findViewById(ResUtil.getId(getContext(), "mask_layer"));
        mToolBar = findViewById(ResUtil.getId(getContext(), "toolbar"));
        mBackImg = findViewById(ResUtil.getId(getContext(), "backImg"));
        mForwardImg = findViewById(ResUtil.getId(getContext(), "forwardImg"));
        mReloadImg = findViewById(ResUtil.getId(getContext(), "reloadImg"));
        mFinishImg = findViewById(ResUtil.getId(getContext(), "finishImg"));

        // Back and forward start disabled until the first completed load reports history.
        mBackImg.setEnabled(false);
        mBackImg.setAlpha(0.3F);
        mForwardImg.setEnabled(false);
        mForwardImg.setAlpha(0.3F);

        //留海适配时记录一下初始大小
        initialPaddingLeftForToolBar = mToolBar.getPaddingLeft();
        initialPaddingBottomForToolBar = mToolBar.getPaddingBottom();
        initialPaddingRightForToolBar = mToolBar.getPaddingRight();
        initialPaddingTopForToolBar = mToolBar.getPaddingTop();
        printInitialSize();

        Flog.d(TAG, "portrait Resource: " + mToolbarPortIconRes + ", \nLoading Resource: " + mLoadingIconRes
                + ",\n Left Icon Resource: " + mLeftIconRes + ", \nRight Icon Resource: " + mRightIconRes
                + ", \nRefresh Icon Resource: " + mRefreshIconRes + ",\n Close Icon Resource: " + mCloseIconRes);
        // True when any of the six paths is empty.
        boolean isResLegal = mToolbarPortIconRes.isEmpty() || mLoadingIconRes.isEmpty() || mLeftIconRes.isEmpty() || mRightIconRes.isEmpty() ||
                mRefreshIconRes.isEmpty() || mCloseIconRes.isEmpty();
        if (isResLegal) {
            mToolbarPortIconRes = "";
            mLoadingIconRes = "";
            mLeftIconRes = "";
            mRightIconRes = "";
            mRefreshIconRes = "";
            mCloseIconRes = "";
            Flog.d(TAG, "resources have been tampered with,use default");
        }

        //如果资源被篡改，只需要给默认值，图片就不会显示了
        loadGif(mLoadingIconRes, mLoading, ResUtil.getDrawable(getContext(), "allin_teltatra_wiki_icon_loading"));
        loadImage(mLeftIconRes, mBackImg);
        loadImage(mRightIconRes, mForwardImg);
        loadImage(mRefreshIconRes, mReloadImg);
        loadImage(mCloseIconRes, mFinishImg);
        uploadToolbarImage(mToolbarPortIconRes);
    }

    /**
     * An empty path leaves the ImageView as it is. Disk and memory caches are both skipped, so
     * each call decodes the file at that path again, and returning false from both callbacks lets
     * Glide go on with its normal handling.
     */
    private void loadImage(String resourcePath, ImageView imageView) {
        if (TextUtils.isEmpty(resourcePath)) { // 资源不存在
            return;
        }
        Glide.with(this)
                .load(resourcePath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Flog.d(TAG, "loadImage onLoadFailed:" + e.getMessage());
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        Flog.d(TAG, "loadImage onResourceReady");
                        imageView.setImageDrawable(resource);
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Loads the path as an animated GIF, or the given drawable resource id when the path is empty;
     * the decoded resource is cached on disk.
     */
    private void loadGif(String resourcePath, ImageView imageView, int defImage) {
        Glide.with(this)
                .asGif()
                .load(TextUtils.isEmpty(resourcePath) ? defImage : resourcePath)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imageView);
    }

    /**
     * Tries the file as a nine-patch toolbar background, then as a plain bitmap. The layout's
     * background stays when the path is empty, when the file does not decode, or when both
     * conversions throw.
     */
    private void uploadToolbarImage(String resourcePath) {
        Flog.d(TAG, "loadToolbarImage resource:" + resourcePath);
        if (TextUtils.isEmpty(resourcePath)) {
            Flog.d(TAG, "filePath is null update image failed, use default image!");
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(resourcePath);
        if (bitmap == null) {
            Flog.d(TAG, "bitmap is null update image failed, use default image!");
            return;
        }
        try {
            NinePatchDrawable ninePatchDrawable = NinePatchBitmapFactory.createNinePatchDrawable(getResources(), bitmap);
            mToolBar.setBackground(ninePatchDrawable);
        } catch (Exception e) {
            Flog.d(TAG, " update image failed, failed to convert .9 png failed, use image!");
            try {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                mToolBar.setBackground(drawable);
            } catch (Exception ex) {
                Flog.d(TAG, "bitmap to drawable failed, use default image!");
            }

        }
    }

    @Override
    protected View createRootView() {
        // Layout looked up by name through ResUtil and inflated without attaching it to a parent.
        int resId = ResUtil.getLayout(getContext(), "allin_teltatra_wiki_web_view");
        return LayoutInflater.from(getContext()).inflate(resId, null);
    }

    /**
     * Puts the web view at index 0 of mContainer so siblings later in mContainer are drawn over
     * it, and lays it out below the toolbar. mContainer and mToolBar must already be bound by
     * initView().
     */
    @Override
    protected View attachWebViewToParent(AllinWebView allinWebView) {
        //将AllinWebView添加到布局里面
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, mToolBar.getId());
        mContainer.addView(allinWebView, 0, params);
        return mContainer;
    }

    /**
     * Reuses the cached notch values when present; otherwise asks NotchScreenManager through the
     * last activity and caches its answer. A null answer leaves mNotchProperty null, so later
     * orientation changes skip notch padding.
     */
    private void adapterNotchScreen() {
        if (mNotchProperty != null) {
            onAdapterNotchScreen(mNotchProperty);
            return;
        }
        Activity activity = ActivityLifeCycleManager.ins().getLastActivity();
        if (activity == null) {
            Flog.e(TAG, "activity is null, cannot adapterNotchScreen");
            return;
        }
        NotchScreenManager.getInstance().getNotchInfo(activity, notchScreenInfo -> {
            if (notchScreenInfo != null) {
                mNotchProperty = new NotchProperty();
                mNotchProperty.notchHeight = notchScreenInfo.notchHeight;
                mNotchProperty.statusBarHeight = notchScreenInfo.statusBarHeight;
                mNotchProperty.navigationBarHeight = notchScreenInfo.navigationBarHeight;
                onAdapterNotchScreen(mNotchProperty);
            }
        });
    }

    /**
     * Chooses by the current resource orientation, not by mOrientation.
     */
    private void onAdapterNotchScreen(NotchProperty notchProperty) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏模式
            onAdapterNotchScreenForPortrait(notchProperty);
        } else {
            // 横屏模式
            onAdapterNotchScreenForLandscape(notchProperty);
        }
    }

    /**
     * In landscape the offset is added to left and right padding; it is notchHeight, or
     * statusBarHeight when notchHeight is 0.
     */
    @Override
    public void onAdapterNotchScreenForLandscape(NotchProperty notchProperty) {
        super.onAdapterNotchScreenForLandscape(notchProperty);
        setLandscapePadding(notchProperty.notchHeight == 0 ? notchProperty.statusBarHeight : notchProperty.notchHeight);
    }


    /**
     * In portrait the offset, chosen the same way, is added to top padding only.
     */
    @Override
    public void onAdapterNotchScreenForPortrait(NotchProperty notchProperty) {
        super.onAdapterNotchScreenForPortrait(notchProperty);
        setPortraitPadding(notchProperty.notchHeight == 0 ? notchProperty.statusBarHeight : notchProperty.notchHeight);
    }

    /**
     * Returns the toolbar as the view that notch padding applies to.
     */
    @Override
    public View getNotchTargetViewForPaddingStrategy() {
        return mToolBar;
    }

    //调整横屏时toolbar位置
    private void setLandscapePadding(int offset) {
        Flog.d(TAG, "setLandscapePadding offset = " + offset);
        if (mToolBar != null) {
            // Offsets are added to the recorded initial padding, not to the current padding, so
            // repeated rotations do not pile up. Example: with initial left padding 16 and offset
            // 80, landscape gives left and right 96; back in portrait, left is 16 again and top
            // grows by 80.
            mToolBar.setPadding(initialPaddingLeftForToolBar + offset, initialPaddingTopForToolBar,
                    initialPaddingRightForToolBar + offset, initialPaddingBottomForToolBar);
        }
        printInitialSize();
    }


    //调整竖屏时toolbar位置
    private void setPortraitPadding(int offset) {
        Flog.d(TAG, "setPortraitPadding offset = " + offset);
        if (mToolBar != null) {
            mToolBar.setPadding(initialPaddingLeftForToolBar, initialPaddingTopForToolBar + offset,
                    initialPaddingRightForToolBar, initialPaddingBottomForToolBar);
        }
        printInitialSize();
    }

    private void printInitialSize() {
        // Posted to the view's message queue, so the toolbar height is read on a later turn of the
        // queue rather than during the padding change.
        this.post(new Runnable() {
            @Override
            public void run() {
                Flog.d(TAG, "printInitialSize initialPaddingLeftForToolBar = " + initialPaddingLeftForToolBar +
                "," + " initialPaddingTopForToolBar = " + initialPaddingTopForToolBar + "," + " initialPaddingRightForToolBar = " +
                        initialPaddingRightForToolBar + "," + " initialPaddingBottomForToolBar = " + initialPaddingBottomForToolBar);
                Flog.d(TAG, "height: " + mToolBar.getHeight());
            }
        });
    }
}
