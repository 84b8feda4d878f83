/*
 * Hosts a main WebView under a thin progress bar, with a hidden second WebView stacked on top that
 * shows a timeout page when loading stalls or fails. Each page load goes through loadUrl, which
 * rewrites the URL, replaces the cookies, starts the load and posts a delayed timeout task; the
 * task is cancelled when progress reaches 100, when onPageFinished fires, or when a network error
 * shows the timeout page at once. Navigations are routed through handleOverrideUrlLoading, which
 * sends jsbridge URLs to the registered BaseBridge map, jstogame URLs to the BridgeObserver set,
 * and other events to listeners and the observer proxy. destroy must be the last call, because it
 * nulls the proxies and the observer set.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.KwaiHttp;
import com.teltatra.sdk.allin.base.allinbase.utils.MMKVUtils;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.SharedDataManager;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.BaseBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.FinishBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.ForwardToSettingsBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.OpenBrowserBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.ReloadBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.ReportActionBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.ScreenSafeAreaBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.SendDataToJSBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.SetScreenOrientationBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.ShowToastBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.ToggleCloseBtnBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.holders.AllinWebViewCacheHolder;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AllinWebChromeClientListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AllinWebRefreshTitleListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AllinWebReloadListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AllinWebShowTimeOutListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AllinWebViewCloseButtonVisibilityListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.AllinWebViewCloseContainerListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.InterceptBridgeFunNameListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.InterceptLoadingUrlListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.interfaces.OnLoadUrlCompletedListener;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.BridgeObserver;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.WebViewObserver;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebChromeClientProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebViewClientProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebViewDownloadListenerProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebViewObserverProxy;
import com.teltatra.sdk.allin.plugin.wiki.bridge.CloseWebViewBridge;
import com.teltatra.sdk.allin.plugin.wiki.bridge.OpenOutsideBrowser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * FrameLayout whose children are a vertical layout holding the progress bar and main WebView, with
 * the timeout WebView added after it so it draws above when visible.
 */
public class AllinWebView extends FrameLayout {
    private static final String TAG = "AllinWebView";
    /**
     * Identity used to register this view with AllinWebViewManager; getTag returns it in place of
     * the normal View tag.
     */
    private Object mTag;
    private WebView mMainWebView;
    private WebViewClientProxy mWebViewClientProxy;
    private WebChromeClientProxy mWebChromeClientProxy;
    private WebViewDownloadListenerProxy mDownloadListenerProxy;
    private WebViewObserverProxy mWebViewObserverProxy;
    /**
     * Second WebView that shows the timeout or error page. It stays GONE until showTimeoutWebView
     * runs and only reacts to the reload bridge.
     */
    private WebView mTimeoutWebView;
    /**
     * Bridges keyed by getBridgeName(). A later registration with the same name replaces the
     * earlier one, so callers can override the defaults.
     */
    private final Map<String, BaseBridge> mBridgeMap = new HashMap<>();
    /**
     * Cookies written for every URL passed to loadUrl. The map is seeded in initView, and
     * addCookie merges more entries into it.
     */
    private final Map<String, String> mUrlCookie = new HashMap<>();
    /**
     * Observers notified for each scheme/authority URL the main view navigates to, and for each
     * jstogame call. It is set to null by destroy.
     */
    private Set<BridgeObserver> mBridgeObserverSet = new HashSet<>();
    private ProgressBar mProgressBar;
    //超时时间默认10s
    private boolean mTimeoutEnable = true;
    /**
     * Delay between loadUrl or reload and the timeout page appearing, unless progress reaches 100,
     * the page finishes or an error arrives first.
     */
    private long mTimeoutMills = 10000L;
    private String mTimeoutPageUrl = WebConstants.URI_TIME_OUT_PAGE;
    /**
     * Set once by hideProgressBar(). While it is set, progress below 100 no longer makes the bar
     * visible again.
     */
    private boolean hideProgressBar = false;
    private AllinWebChromeClientListener mWebChromeClientListener;
    private InterceptBridgeFunNameListener mInterceptBridgeFunNameListener;
    private InterceptLoadingUrlListener mInterceptLoadingUrlListener;
    private AllinWebRefreshTitleListener mWebRefreshTitleListener;
    private AllinWebViewCloseContainerListener mWebViewCloseContainerListener;
    private AllinWebViewCloseButtonVisibilityListener mAllinWebViewCloseButtonVisibilityListener;
    private OnLoadUrlCompletedListener mLoadUrlCompletedListener;
    private AllinWebShowTimeOutListener mAllinWebShowTimeOutListener;
    private AllinWebReloadListener mAllinWebReloadListener;
    /**
     * Handler of the constructing thread, which posts the show and hide timeout tasks. destroy
     * removes every pending task from it.
     */
    private Handler mHandler = new Handler();
    /**
     * Posted by loadUrl and reload. It passes the same code as WebViewClient.ERROR_TIMEOUT, so
     * listeners see a stalled load the way they see a network timeout.
     */
    private Runnable mShowTimeoutPageRunnable = new Runnable() {
        @Override
        public void run() {
            showTimeoutWebView(-8, "Allin WebView 20s time out");
        }
    };

    /**
     * Posted 100 ms after reload so the timeout view hides once the main view restarts.
     * showTimeoutWebView removes it, so a failure right after a reload keeps the timeout page on
     * screen.
     */
    private Runnable mHideTimeoutWebViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTimeoutWebView != null) {
                mTimeoutWebView.setVisibility(GONE);
            }
        }
    };
    //默认清除缓存
    private boolean mClearDiskFiles = true;
    /**
     * Kept together with mKeyboardRootView so the exact listener can be taken off the decor view's
     * tree observer again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    private View mKeyboardRootView;

    /**
     * Registers with the manager before building the views, so the instance can be looked up by
     * tag as soon as it is constructed. The shorter constructors pass a null tag and null attrs.
     */
    public AllinWebView(Context context, AttributeSet attrs, int defStyleAttr, Object tag) {
        super(context, attrs, defStyleAttr);
        mTag = tag;
        AllinWebViewManager.getInstance().saveWebView(mTag, this);
        initView(context);
    }

    public AllinWebView(Context context) {
        this(context, null);
    }

    public AllinWebView(Context context, Object tag) {
        this(context, null, tag);
    }

    public AllinWebView(Context context, AttributeSet attrs, Object tag) {
        this(context, attrs, 0, tag);
    }

    /**
     * Returns the constructor tag, not a value set through View.setTag.
     */
    @Override
    public Object getTag() {
        return mTag;
    }

    /**
     * Order matters here: the proxies must exist before addMainWebView installs them as clients,
     * and the main layout is added before the timeout view so the timeout view sits on top.
     */
    private void initView(Context context) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Default cookie, sent on every load alongside anything added through addCookie.
        mUrlCookie.put("sparknexaGameBridge", "true");
        mWebViewClientProxy = new WebViewClientProxy();
        mWebChromeClientProxy = new WebChromeClientProxy();
        mWebViewObserverProxy = new WebViewObserverProxy();
        mDownloadListenerProxy = new WebViewDownloadListenerProxy();
        addMainWebView(context);
        addTimeoutWebView(context);
        if (Log.isLoggable(Flog.globalTag, Log.DEBUG)) {
            // Remote debugging of web contents is turned on only when debug logging is enabled for
            // the global log tag.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        registerDefaultBridge();
        addKeyboardListener(context);
    }

    /**
     * Watches the activity's decor view layout and calls the page's JS function keyboardVisibility
     * with {"visibility": true|false} each time the soft keyboard's state flips.
     */
    public void addKeyboardListener(Context context){
        // Removes any listener from an earlier call first, so repeated calls never stack duplicate
        // callbacks.
        removeKeyboardListener(context);
        Activity activity = null;
        if(context instanceof Activity){
            activity = (Activity) context;
        }else{
            // A non-activity context falls back to the main activity known to the lifecycle
            // manager. If that is not valid either, no listener is installed.
            activity = ActivityLifeCycleManager.ins().getMainActivity();
        }

        if(NoneUtil.isValidActivity(activity)){
            final View rootView = activity.getWindow().getDecorView();
            mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                // Last reported state. It starts as hidden, so the first layout pass reports only
                // if the keyboard is already open.
                private boolean isKeyboardVisible = false;
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();//视图可见区域
                    rootView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = rootView.getHeight();
                    //计算出可见屏幕的高度
                    int displayHeight = r.bottom;
                    //获得屏幕整体的高度差
                    int heightDifference = screenHeight - displayHeight;
                    //此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
                    boolean visible = heightDifference > screenHeight * 0.25;
                    // Fires only on transitions. Example: the decor height is 2000 and the visible
                    // frame bottom is 1200, so the difference of 800 is more than 0.25 × 2000 =
                    // 500, visible becomes true, and JS is called once; later passes at the same
                    // height do nothing.
                    if(visible != isKeyboardVisible){
                        isKeyboardVisible = visible;
                        JSONObject data = new JSONObject();
                        try{
                            data.put("visibility", visible);
                        }catch (Exception e){
                            Flog.e(TAG, "setKeyboardListener", e);
                        }
                        AllinWebView.this.evaluateJavascript("keyboardVisibility", data, null);
                    }
                }
            };
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
            mKeyboardRootView = rootView;
        }else{
            Flog.e(TAG, "addKeyboardListener activity is null");
        }
    }


    /**
     * Builds the column of progress bar (range 0–100, height taken from a dimen resource) above
     * the main WebView, then installs the download, chrome and view clients and applies the shared
     * settings.
     */
    private void addMainWebView(Context context) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(ResUtil.getDimen(context, "allin_teltatra_3px")));
        mProgressBar.setLayoutParams(params);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        // allin_teltatra_base_webview_progress_line
        Drawable drawable = context.getDrawable(ResUtil.getDrawable(context,"allin_teltatra_base_webview_progress_line"));
        mProgressBar.setProgressDrawable(drawable);
        layout.addView(mProgressBar);
        // use the internal new WebView
        mMainWebView = AllinWebViewCacheHolder.acquireWebViewInternal(context);
        mMainWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMainWebView.setBackgroundColor(Color.TRANSPARENT);
        mMainWebView.setVerticalScrollBarEnabled(false);
        // Removes these named JavaScript interfaces from the WebView before any page loads, so
        // page scripts cannot reach them.
        mMainWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mMainWebView.removeJavascriptInterface("accessibility");
        mMainWebView.removeJavascriptInterface("accessibilityTraversal");
        mMainWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        layout.addView(mMainWebView);
        addView(layout);
        mMainWebView.setDownloadListener(mDownloadListenerProxy);
        initWebChromeClient();
        initWebViewClient();
        initWebViewSettings(mMainWebView);
    }

    /**
     * Gives the timeout WebView the same look and settings as the main one and leaves it GONE. It
     * is loaded lazily, only the first time showTimeoutWebView runs.
     */
    private void addTimeoutWebView(Context context) {
        // use the internal new WebView
        mTimeoutWebView = AllinWebViewCacheHolder.acquireWebViewInternal(context);
        mTimeoutWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTimeoutWebView.setBackgroundColor(Color.TRANSPARENT);
        mTimeoutWebView.setVerticalScrollBarEnabled(false);
        mTimeoutWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mTimeoutWebView.removeJavascriptInterface("accessibility");
        mTimeoutWebView.removeJavascriptInterface("accessibilityTraversal");
        mTimeoutWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mTimeoutWebView.setVisibility(GONE);
        addView(mTimeoutWebView);
        //webView 超时不需要拦截jsbrdige，只需要保留 reload 能力就好
        mTimeoutWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                String funName = uri.getAuthority();
                if("jsbridge".equals(scheme) && "reload".equals(funName)){
                    ReloadBridge.getInstance().executeIFrameJS(AllinWebView.this, uri);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                String funName = uri.getAuthority();
                if("jsbridge".equals(scheme) && "reload".equals(funName)){
                    ReloadBridge.getInstance().executeIFrameJS(AllinWebView.this, uri);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        initWebViewSettings(mTimeoutWebView);
    }

    /**
     * Adds an inner proxy that drives the progress bar and completion callbacks, then installs the
     * outer proxy on the main view. The inner proxy is added before any caller-supplied clients.
     */
    private void initWebChromeClient() {
        mWebChromeClientProxy.add(new WebChromeClientProxy() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Flog.d(TAG, "onReceivedTitle:" + title);
                if (title != null && !TextUtils.isEmpty(title)) {
                    // Only titles shorter than 10 characters are forwarded to the chrome listener.
                    // Longer ones, such as a URL the WebView uses as a fallback title, are logged
                    // and dropped.
                    if(title.length() < 10 && mWebChromeClientListener != null){
                        mWebChromeClientListener.onReceivedTitle(title);
                    }
                }
            }


            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                Flog.d(TAG, "onProgressChanged:" + progress + ", url: " + view.getUrl());
                if(mProgressBar != null){
                    mProgressBar.setProgress(progress);
                    // Progress of 100 counts as load completion: the pending timeout is cancelled,
                    // the bar is hidden, and both the completion listener and the observers are
                    // told. Lower values show the bar again unless it was hidden on purpose.
                    if (progress >= 100) {
                        //加载完成之后，暂停timeout显示
                        mHandler.removeCallbacks(mShowTimeoutPageRunnable);
                        mProgressBar.setVisibility(GONE);
                        if(mLoadUrlCompletedListener != null){
                            mLoadUrlCompletedListener.completed(AllinWebView.this);
                        }
                        mWebViewObserverProxy.onLoadCompleted(AllinWebView.this);
                    } else {
                        if(hideProgressBar){
                            //do nothing
                        }else{
                            if(mProgressBar.getVisibility() != VISIBLE){
                                mProgressBar.setVisibility(VISIBLE);
                            }
                        }
                    }
                }

                if(mWebChromeClientListener != null){
                    // The chrome listener gets every progress value, including 100, after the
                    // internal handling.
                    mWebChromeClientListener.onProgressChanged(progress);
                }
            }
        });
        mMainWebView.setWebChromeClient(mWebChromeClientProxy);
    }

    /**
     * Applied to both WebViews: JavaScript and DOM storage on, the HTTP cache bypassed by default,
     * zoom allowed without on-screen controls, pages kept from opening windows automatically, and
     * mixed content in compatibility mode.
     */
    private void initWebViewSettings(WebView webView) {
        final WebSettings settings = webView.getSettings();
        //支持Js
        settings.setJavaScriptEnabled(true);
        //自适应大Web屏
        settings.setUseWideViewPort(true);
        //缩放至屏幕大小
        settings.setLoadWithOverviewMode(true);
        //支持缩放
        settings.setSupportZoom(true);
        //不需要缩放
        settings.setBuiltInZoomControls(false);
        //设置不显示缩放按钮
        settings.setDisplayZoomControls(false);
        //UTF8编码
        settings.setDefaultTextEncodingName("UTF-8");
        //不允许js直接开窗
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        //缓存模式
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //允许访问文件
        settings.setAllowFileAccess(true);
        // Enable Local Storage
        settings.setDomStorageEnabled(true);
        //启用应用缓存
        settings.setAppCacheEnabled(true);
        //缓冲路径
        settings.setAppCachePath(getContext().getApplicationContext().getCacheDir()
                .getAbsolutePath());
        //允许混合内容访问
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    /**
     * setDefaultText, setCacheMode and setCacheEnable change only the main WebView's settings; the
     * timeout view keeps its defaults.
     */
    public void setDefaultText(int size) {
        mMainWebView.getSettings().setTextZoom(size);
    }

    public void setCacheMode(int cacheMode) {
        mMainWebView.getSettings().setCacheMode(cacheMode);
    }

    public void setCacheEnable(boolean enable) {
        mMainWebView.getSettings().setAppCacheEnabled(enable);
    }

    /**
     * Decides whether destroy also clears disk-cached files when it clears the main view's cache.
     * The default is true.
     */
    public void setClearDiskFiles(boolean clearDiskFiles){
        mClearDiskFiles = clearDiskFiles;
    }

    /**
     * Adds an inner proxy that handles errors, bridge URLs and the finish of a load, then installs
     * the outer proxy on the main view.
     */
    private void initWebViewClient() {
        mWebViewClientProxy.add(new WebViewClientProxy() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // On API 23 and above only the request-based overload handles errors, and only for
                // the main frame, so a failing sub-resource such as an image does not bring up the
                // timeout page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int errorCode = error.getErrorCode();
                    String desc = (String) error.getDescription();
                    Flog.d(TAG, "higher onReceivedError->error.errorCode: " + errorCode + ", error.desc: " + desc);
                    Flog.d(TAG, "higher onReceivedError->uri=" + request.getUrl());
                    if(request.isForMainFrame()){
                        handleOnReceivedError(errorCode, desc);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The legacy overload is ignored on API 23 and above, so the same failure is never
                // handled twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //do nothing
                } else {
                    Flog.d(TAG, "lower onReceivedError->error.errorCode: " + errorCode + ", error.desc: " + description);
                    Flog.d(TAG, "lower onReceivedError->uri=" + failingUrl);
                    handleOnReceivedError(errorCode, description);
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Only logs the SSL error after delegating to the superclass; the decision to
                // continue or cancel is left to that call.
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                Flog.d(TAG, "onReceivedSslError->error=" + sslError.toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleOverrideUrlLoading(Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleOverrideUrlLoading(request.getUrl());
            }

            // Returns true when the URL is consumed here and false when the WebView should load it
            // itself. URLs with no scheme or no authority are loaded normally.
            private boolean handleOverrideUrlLoading(Uri uri) {
                Flog.d(TAG, "loadUrl, view.isHardwareAccelerated = " + AllinWebView.this.isHardwareAccelerated());
                String url = uri.toString();
                Flog.d(TAG, "shouldOverrideUrlLoading->uri=" + url);
                String schema = uri.getScheme();
                String funName = uri.getAuthority();
                if(TextUtils.isEmpty(schema) || TextUtils.isEmpty(funName)){
                    return false;
                }
                Flog.d(TAG, "shouldOverrideUrlLoading->schema=" + schema + ", funName=" + funName);

                // The funName listener and the bridge observers are notified for every URL that
                // has both a scheme and an authority, http and https included, before the scheme
                // is dispatched.
                if(mInterceptBridgeFunNameListener != null){
                    mInterceptBridgeFunNameListener.funName(funName);
                }

                for(BridgeObserver bridgeObserver : mBridgeObserverSet){
                    if(bridgeObserver != null){
                        bridgeObserver.onJsBridgeCalled(schema, funName);
                    }
                }

                if ("http".equals(schema) || "https".equals(schema)) {
                    //交由框架直接执行
                    return false;
                }else if ("jsbridge".equals(schema)) {
                    // A jsbridge URL whose authority matches no registered bridge is not consumed
                    // here. It falls through to the listener, observer and non-http checks below.
                    BaseBridge baseBridge = mBridgeMap.get(funName);
                    if (baseBridge != null) {
                        Flog.d(TAG, "shouldOverrideUrlLoading->executeIFrameJS uri=" + uri);
                        baseBridge.executeIFrameJS(AllinWebView.this, uri);
                        return true;
                    }
                } else if("jstogame".equalsIgnoreCase(schema)){
                    JSONObject params = new JSONObject();
                    String callbackName = "";
                    for(String key : uri.getQueryParameterNames()){
                        try {
                            if(key.equalsIgnoreCase("callback")){
                                callbackName = uri.getQueryParameter(key);
                            }else{
                                params.put(key, uri.getQueryParameter(key));
                            }
                        }catch (Exception e){
                            // do nothing
                        }
                    }
                    Flog.d(TAG, "shouldOverrideUrlLoading->onJsToGameCalled, callbackName: " + callbackName + ", params: " + params);
                    for(BridgeObserver bridgeObserver : mBridgeObserverSet){
                        Flog.d(TAG, "shouldOverrideUrlLoading->onJsToGameCalled, bridgeObserver: " + bridgeObserver);
                        if(bridgeObserver != null){
                            bridgeObserver.onJsToGameCalled(AllinWebView.this, funName, callbackName, params);
                        }
                    }
                    return true;
                }else if (url.startsWith("com.kwai.game.sdk://setTitle")) {
                    // A setTitle URL is consumed only when its name parameter is non-empty;
                    // otherwise it falls through like any unknown scheme.
                    String name = uri.getQueryParameter("name");
                    Flog.e(TAG, "refresh title =" + name);
                    if (!TextUtils.isEmpty(name)) {
                        if(mWebRefreshTitleListener != null){
                            mWebRefreshTitleListener.refresh(name);
                        }
                        mWebViewObserverProxy.onRefreshTitle(name);
                        return true;
                    }
                }

                if(mInterceptLoadingUrlListener != null){
                    // When this listener is set, its answer is final for every URL that reaches
                    // this point, and the observer proxy and the non-http rule below are skipped.
                    return mInterceptLoadingUrlListener.load(AllinWebView.this, url);
                }

                if(mWebViewObserverProxy.onInterceptUrlLoading(AllinWebView.this, url)){
                    return true;
                }

                //默认拦截 非 http 和 https 协议的链接
                if(!url.startsWith("http") && !url.startsWith("https")){
                    // Any URL still unhandled that does not start with "http" is swallowed, so
                    // custom schemes never reach the WebView.
                    return true;
                }

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Flog.d(TAG, "onPageStarted->url=" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Flog.d(TAG, "onPageFinished, removeCallbacks mShowTimeoutPageRunnable");
                // A finished page cancels the pending timeout even if progress never reached 100.
                mHandler.removeCallbacks(mShowTimeoutPageRunnable);

                Flog.d(TAG, "onPageFinished->url=" + url);
            }

            // Only host-lookup, connect, timeout and proxy-authentication failures bring up the
            // timeout page; other error codes are only logged. The page is shown through a post
            // rather than directly, after the delayed timeout task has been cancelled.
            private void handleOnReceivedError(int errorCode, String description){
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP //ERROR_HOST_LOOKUP == -2
                        || errorCode == WebViewClient.ERROR_CONNECT//ERROR_CONNECT == -6
                        || errorCode == WebViewClient.ERROR_TIMEOUT//ERROR_TIMEOUT == -8
                        || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION//ERROR_PROXY_AUTHENTICATION == -5
                ) {
                    try {
                        Flog.d(TAG, "handleOnReceivedError, removeCallbacks mShowTimeoutPageRunnable");
                        mHandler.removeCallbacks(mShowTimeoutPageRunnable);
                        mHandler.post(() -> {
                            Flog.d(TAG, "handleOnReceivedError, loadTimeoutPage");
                            showTimeoutWebView(errorCode, description);
                        });
                    } catch (Exception e) {
                        Flog.e(TAG, "handleOnReceivedError: " + e.getMessage());
                    }
                }
            }
        });
        mMainWebView.setWebViewClient(mWebViewClientProxy);
    }

    /**
     * Adds to the download proxy rather than replacing it, so several listeners can receive
     * downloads.
     */
    public void setDownloadListener(WebViewDownloadListenerProxy listener) {
        mDownloadListenerProxy.add(listener);
    }

    /**
     * When timeouts are disabled the timers are still posted and cancelled, but showTimeoutWebView
     * does nothing when they fire.
     */
    public void setTimeoutEnable(boolean timeoutEnable) {
        mTimeoutEnable = timeoutEnable;
    }

    public void setTimeoutMills(long timeoutMills) {
        mTimeoutMills = timeoutMills;
    }

    /**
     * Read only the first time the timeout page is shown, because the timeout view keeps its
     * loaded URL after that.
     */
    public void setTimeoutUrl(String url) {
        mTimeoutPageUrl = url;
    }

    /**
     * Stops the main load, loads the timeout page if it has not been loaded yet, and shows the
     * timeout view. It then clears the title to "" and reports the error code to the timeout
     * listener and the observers.
     */
    private void showTimeoutWebView(int errorCode, String desc){
        Flog.d(TAG, "showTimeoutWebView");
        if(mTimeoutEnable){
            if(mMainWebView != null){
                mMainWebView.stopLoading();
            }
            // An empty URL means the timeout view has never loaded, so the page is fetched once
            // and reused on later timeouts.
            if(TextUtils.isEmpty(mTimeoutWebView.getUrl())){
                String url = WebConstants.urlWithQueryParams(mTimeoutPageUrl);
                Flog.d(TAG, "showTimeoutWebView, url = " +  url);
                mTimeoutWebView.loadUrl(url);
            }
            // Cancels a pending hide from reload so it cannot hide this page again 100 ms later.
            mHandler.removeCallbacks(mHideTimeoutWebViewRunnable);
            if(mTimeoutWebView != null){
                mTimeoutWebView.setVisibility(VISIBLE);
            }
            if(mWebRefreshTitleListener != null){
                mWebRefreshTitleListener.refresh("");
            }
            mWebViewObserverProxy.onRefreshTitle("");
            if(mAllinWebShowTimeOutListener != null){
                mAllinWebShowTimeOutListener.showTimeOutWebView(errorCode, desc);
            }
            mWebViewObserverProxy.onTimeout(errorCode, desc);
        }else{
            Flog.d(TAG, "do nothing, mTimeoutEnable: " + mTimeoutEnable);
        }
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        mMainWebView.setVerticalScrollBarEnabled(enabled);
    }

    /**
     * True while the timeout view is visible. It turns false again after reload, goBack or
     * goForward.
     */
    public boolean isTimeout() {
        return mTimeoutWebView != null && mTimeoutWebView.getVisibility() == View.VISIBLE;
    }

    /**
     * Asks the single close listener and then every observer to close the host container; nothing
     * in this view is torn down here.
     */
    public void closeContainer() {
        if(mWebViewCloseContainerListener != null){
            mWebViewCloseContainerListener.close();
        }
        mWebViewObserverProxy.onCloseContainer();
    }

    /**
     * Only forwards the orientation to the observers; the view does not change orientation itself.
     */
    public void setScreenOrientation(int screenOrientation) {
        // 设置屏幕横竖屏
        mWebViewObserverProxy.setScreenOrientation(screenOrientation);
    }

    /**
     * Informs the single visibility listener and the observers; no button is shown or hidden in
     * this view.
     */
    public void setCloseButtonVisibility(int visibility) {
        if(mAllinWebViewCloseButtonVisibilityListener != null){
            mAllinWebViewCloseButtonVisibilityListener.visibility(visibility);
        }
        mWebViewObserverProxy.onCloseBtnVisibilityChanged(visibility);
    }

    public void hideProgressBar(){
        hideProgressBar = true;
        if(mProgressBar != null){
            mProgressBar.setVisibility(GONE);
        }
    }

    /**
     * Both data bridges share one map: the HTTP proxy's default headers plus a "host" entry read
     * from shared data, captured at construction time.
     */
    private void registerDefaultBridge(){
        Map dataMap = new HashMap<>(KwaiHttp.ins().getKwaiHttpConfig().getKwaiHttpProxy().getDefaultHeaders());
        dataMap.put("host", SharedDataManager.getInstance().getData("allin_sdk_host"));
        registerBridge(new SendDataToJSBridge("getDefaultHeaders", dataMap));
        registerBridge(new SendDataToJSBridge("getBaseInfo", dataMap));
        registerBridge(new CloseWebViewBridge());
        registerBridge(new ForwardToSettingsBridge());
        registerBridge(new ShowToastBridge());
        registerBridge(new FinishBridge());
        registerBridge(new OpenBrowserBridge());
        registerBridge(new OpenOutsideBrowser());
        registerBridge(new ReportActionBridge());
        registerBridge(new ToggleCloseBtnBridge());
        registerBridge(new ScreenSafeAreaBridge());
        registerBridge(new SetScreenOrientationBridge());
    }

    /**
     * Null lists and null entries are skipped. Later bridges with a name already in the map
     * replace the earlier ones.
     */
    public void registerBridges(List<BaseBridge> bridges){
        if(bridges != null && !bridges.isEmpty()){
            for(BaseBridge bridge : bridges){
                if(bridge != null){
                    registerBridge(bridge);
                }
            }
        }
    }

    public void registerBridge(BaseBridge bridge){
        if(bridge != null){
            mBridgeMap.put(bridge.getBridgeName(), bridge);
        }
    }

    /**
     * Entries with an existing key overwrite the old value. They take effect on the next loadUrl,
     * when syncCookie writes them.
     */
    public void addCookie(Map<String, String> cookieMap){
        if(cookieMap != null && !cookieMap.isEmpty()){
            mUrlCookie.putAll(cookieMap);
        }
    }

    /**
     * Does nothing for an empty name, null parameters or a bridge name that is not registered.
     */
    public void addBridgeParameters(String bridgeName, Map<String, Object> parameters){
        if(TextUtils.isEmpty(bridgeName) || parameters == null){
            return;
        }
        BaseBridge baseBridge = mBridgeMap.get(bridgeName);
        if(baseBridge == null){
            return;
        }
        baseBridge.addCustomParameters(parameters);
    }

    public void setAllinWebChromeClientListener(AllinWebChromeClientListener allinWebChromeClientListener){
        mWebChromeClientListener = allinWebChromeClientListener;
    }

    public void setInterceptBridgeFunNameListener(InterceptBridgeFunNameListener listener){
        mInterceptBridgeFunNameListener = listener;
    }

    public void setInterceptLoadingUrlListener(InterceptLoadingUrlListener listener){
        mInterceptLoadingUrlListener = listener;
    }

    public void setRefreshTitleListener(AllinWebRefreshTitleListener listener){
        mWebRefreshTitleListener = listener;
    }

    public void setCloseContainerListener(AllinWebViewCloseContainerListener listener){
        mWebViewCloseContainerListener = listener;
    }

    public void setCloseButtonVisibilityListener(AllinWebViewCloseButtonVisibilityListener visibilityListener){
        mAllinWebViewCloseButtonVisibilityListener = visibilityListener;
    }

    public void setLoadUrlCompletedListener(OnLoadUrlCompletedListener listener){
        mLoadUrlCompletedListener = listener;
    }

    /**
     * Replacing the proxy drops every client added to the old one. initWebChromeClient then adds a
     * fresh internal handler to the new proxy and installs it on the main view.
     */
    @Deprecated
    public void setWebChromeClientProxy(WebChromeClientProxy chromeClientProxy){
        mWebChromeClientProxy = chromeClientProxy;
        initWebChromeClient();
    }

    public void addWebChromeClient(WebChromeClientProxy webChromeClientProxy){
        mWebChromeClientProxy.add(webChromeClientProxy);
    }

    public void removeWebChromeClient(WebChromeClientProxy webChromeClientProxy){
        mWebChromeClientProxy.remove(webChromeClientProxy);
    }

    public void addWebViewClient(WebViewClientProxy webViewClientProxy){
        mWebViewClientProxy.add(webViewClientProxy);
    }

    public void removeWebViewClient(WebViewClientProxy webViewClientProxy){
        mWebViewClientProxy.remove(webViewClientProxy);
    }

    /**
     * Observers receive load completion, title, timeout, reload, close, orientation and
     * close-button events through the proxy.
     */
    public void addWebViewObserver(WebViewObserver webViewObserver){
        mWebViewObserverProxy.add(webViewObserver);
    }

    public void removeWebViewObserver(WebViewObserver webViewObserver){
        mWebViewObserverProxy.remove(webViewObserver);
    }

    public void registerBridgeObserver(BridgeObserver bridgeObserver){
        if(bridgeObserver != null){
            mBridgeObserverSet.add(bridgeObserver);
        }
    }

    public void registerBridgeObserver(Set<BridgeObserver> bridgeObservers){
        Flog.v(TAG,"registerBridgeObserver ");
        if(bridgeObservers != null ){
            mBridgeObserverSet.addAll(bridgeObservers);
        }
    }

    public void unregisterBridgeObserver(BridgeObserver bridgeObserver){
        mBridgeObserverSet.remove(bridgeObserver);
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller affect dispatch.
     */
    public Set<BridgeObserver> getBridgeObserverSet(){
        return mBridgeObserverSet;
    }

    public void setAllinWebShowTimeOutListener(AllinWebShowTimeOutListener listener){
        mAllinWebShowTimeOutListener = listener;
    }

    public void setAllinWebReloadListener(AllinWebReloadListener listener){
        mAllinWebReloadListener = listener;
    }

    /**
     * Returns the main WebView only, never the timeout view.
     */
    public WebView getWebView(){
        return mMainWebView;
    }

    /**
     * Steps run in order: optional query parameters, then cookies set for the URL with those
     * parameters, then the laneId added in some environments, then the load, then the delayed
     * timeout task.
     */
    public void loadUrl(String url, boolean needAppendParams){
        if(mMainWebView == null){
            return;
        }

        if(needAppendParams){
            url = WebConstants.urlWithQueryParams(url);
        }

        syncCookie(url);

        url = appendLaneId(url);

        mMainWebView.loadUrl(url);
        Flog.d(TAG, "loadUrl, postDelayed mShowTimeoutPageRunnable");
        // Each call posts another timeout task; the removeCallbacks calls elsewhere cancel every
        // pending post of this runnable at once.
        mHandler.postDelayed(mShowTimeoutPageRunnable, mTimeoutMills);
        Flog.d(TAG, "loadUrl, view.isHardwareAccelerated = " + AllinWebView.this.isHardwareAccelerated());
    }

    /**
     * Adds a laneId query parameter taken from MMKV only when the stored environment is "staging"
     * or "prt"; any other environment returns the URL unchanged.
     */
    private String appendLaneId(String url) {
        String env = SharedDataManager.getInstance().getData("allin_sdk_env", "");
        if ("staging".equals(env) || "prt".equals(env)) {
            String laneId = MMKVUtils.getString("allin_sdk_game_config", "allin_sdk_lane_id", "");
            return WebConstants.urlWithQueryParams(url, "laneId", laneId);
        }
        return url;
    }

    public void loadUrl(String url){
        loadUrl(url, true);
    }

    /**
     * Does nothing unless both WebViews exist. Otherwise it reloads, notifies listeners, hides the
     * timeout view after 100 ms and restarts the timeout.
     */
    public void reload(){
        if(mMainWebView != null && mTimeoutWebView != null){
            mMainWebView.reload();
            if(mAllinWebReloadListener != null){
                mAllinWebReloadListener.webViewReloadListener();
            }

            mWebViewObserverProxy.onReload();
            mHandler.postDelayed(mHideTimeoutWebViewRunnable, 100);
            Flog.d(TAG, "reload, postDelayed mShowTimeoutPageRunnable");
            mHandler.postDelayed(mShowTimeoutPageRunnable, mTimeoutMills);
        }
    }

    /**
     * Clears every cookie in the app-wide CookieManager, not only this URL's cookies, then writes
     * mUrlCookie for the URL and writes it again with a parent Domain. Any exception is logged and
     * the load goes on.
     */
    private void syncCookie(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }

            CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();// 移除
            cookieManager.removeAllCookie();

            for (String key : mUrlCookie.keySet()) {
                cookieManager.setCookie(url, key + "=" + mUrlCookie.get(key));
            }

            try {
                Uri uri = Uri.parse(url);
                if (uri != null && uri.getHost() != null) {
                    String host = uri.getHost();

                    // Example: host a.b.example.com gives tempHost a.b.example and Domain
                    // ".example.com". A host with fewer than two dots makes substring throw, so
                    // only the host-only cookies are kept.
                    String tempHost = host.substring(0, host.lastIndexOf("."));
                    int firstDotIdx = tempHost.lastIndexOf(".");
                    String prefix = host.substring(firstDotIdx);
                    Flog.d(TAG, "host = " + host + ", hostSuffix = " + prefix);
                    for (String key : mUrlCookie.keySet()) {
                        cookieManager.setCookie(url, key + "=" + mUrlCookie.get(key) + "; Domain=" + prefix);
                    }
                }
            } catch (Throwable throwable) {
                Flog.d(TAG, "syncCookie set host suffix e: " + throwable);
            }

            // Persists the cookies before the WebView starts its request.
            cookieManager.flush();

            Flog.d(TAG, "syncCookie=" + cookieManager.getCookie(url));
        } catch (Exception e) {
            Flog.d(TAG, "syncCookie exception e: " + e.getMessage());
        }
    }

    public boolean canGoBack() {
        if(mMainWebView == null){
            return false;
        }
        return mMainWebView.canGoBack();
    }

    public void goBack() {
        if(mMainWebView == null){
            return;
        }
        mMainWebView.goBack();
        // Leaving the page by history navigation hides any timeout view that was showing.
        // goForward does the same.
        if (mTimeoutWebView.getVisibility() != GONE) {
            mTimeoutWebView.setVisibility(GONE);
        }
    }

    public boolean canGoForward() {
        if(mMainWebView == null){
            return false;
        }
        return mMainWebView.canGoForward();
    }

    public void goForward() {
        if(mMainWebView == null){
            return;
        }
        mMainWebView.goForward();
        if (mTimeoutWebView.getVisibility() != GONE) {
            mTimeoutWebView.setVisibility(GONE);
        }
    }

    /**
     * Returns true when the back press was used for WebView history, so a caller can finish the
     * screen only when this returns false.
     */
    public boolean handleGoBack() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    /**
     * Calls a global JS function with the JSON as its single argument. Example:
     * ("keyboardVisibility", {"visibility":true}) runs
     * javascript:keyboardVisibility({"visibility":true}), and null data runs keyboardVisibility().
     */
    public void evaluateJavascript(String jsMethodName,JSONObject jsonDataParams,ValueCallback<String> valueCallback){
        WebView webView = getWebView();
        // The WebView is captured before switching threads, so this works from any thread; the
        // evaluation always runs on the UI thread.
        ThreadUtil.executeUI(()->{
                if (webView != null)
                {
                    String params = "";
                    if(jsonDataParams != null){
                        params = jsonDataParams.toString();
                    }
                    webView.evaluateJavascript("javascript:"+ jsMethodName + "(" + params + ")", valueCallback);
                }else if (valueCallback!=null)
                {
                    // With no WebView, the callback gets an error string instead of a JS result.
                    valueCallback.onReceiveValue("failed, webview is null");
                }

        });
    }

    /**
     * Detaches and destroys both WebViews and removes the keyboard listener and every pending
     * handler task. It then deregisters the tag and clears and nulls the proxies, so no other
     * method should be called afterwards.
     */
    public void destroy() {
        if(mMainWebView != null){
            removeView(mMainWebView);
            // The clients are cleared first so the about:blank load and stopLoading below do not
            // trigger timeout or bridge callbacks.
            mMainWebView.setWebChromeClient(null);
            mMainWebView.setWebViewClient(null);
            mMainWebView.loadUrl("about:blank");
            mMainWebView.onPause();
            mMainWebView.removeAllViews();
            mMainWebView.destroyDrawingCache();
            mMainWebView.stopLoading();
            mMainWebView.getSettings().setJavaScriptEnabled(false);
            mMainWebView.clearHistory();
            // Clears disk files as well only when setClearDiskFiles left the flag true.
            mMainWebView.clearCache(mClearDiskFiles);
            mMainWebView.destroy();
        }

        if(mTimeoutWebView != null){
            removeView(mTimeoutWebView);
            mTimeoutWebView.stopLoading();
            mTimeoutWebView.setWebViewClient(null);
            mTimeoutWebView.destroy();
        }

        removeKeyboardListener(getContext());
        // Removing every message drops any pending show or hide timeout task, so neither runs
        // against a destroyed WebView.
        mHandler.removeCallbacksAndMessages(null);
        AllinWebViewCacheHolder.prepareWebView();

        AllinWebViewManager.getInstance().removeWebView(mTag);


        if(mBridgeObserverSet != null){
            mBridgeObserverSet.clear();
            mBridgeObserverSet = null;
        }

        if(mWebViewClientProxy != null){
            mWebViewClientProxy.clear();
            mWebViewClientProxy = null;
        }

        if(mWebChromeClientProxy != null){
            mWebChromeClientProxy.clear();
            mWebChromeClientProxy = null;
        }

        if(mDownloadListenerProxy != null){
            mDownloadListenerProxy.clear();
            mDownloadListenerProxy = null;
        }
    }

    /**
     * Does nothing unless addKeyboardListener installed a listener; the context argument is not
     * used.
     */
    private void removeKeyboardListener(Context context){
        if(mOnGlobalLayoutListener != null && mKeyboardRootView != null)
            mKeyboardRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }
}
