/*
 * Builds a wiki screen that hosts an AllinWebView inside a styleable container, with a toolbar, a
 * reload and a back button, and a loading overlay. initView(Object) runs four steps in a fixed
 * order: initData reads cached image paths, the URL, extra parameters and the finish listener from
 * WikiManager; initView binds the views and starts the Glide image loads; initMainWebView
 * registers bridges, timeout handling and page callbacks, then loads the URL; initEvent wires the
 * buttons. The loading container and mask layer are shown when a page starts or a reload begins,
 * and hidden when the page commits or finishes, or after the timeout delay. Closing passes
 * teamData to the finish listener.
 */
package com.teltatra.sdk.allin.plugin.wiki.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.base.allinbase.utils.NetworkUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.ReloadBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebViewClientProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.base.BaseStyleableWebView;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.data.AllinSDKGameData;
import com.teltatra.sdk.allin.plugin.wiki.WikiManager;
import com.teltatra.sdk.allin.plugin.wiki.bridge.DataTransferBridge;
import com.teltatra.sdk.allin.plugin.wiki.bridge.SetSoftKeyBoardBridge;
import com.teltatra.sdk.allin.plugin.wiki.listener.WikiFinisiListener;
import com.teltatra.sdk.allin.plugin.wiki.utils.ResHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WikiC5WebView extends BaseStyleableWebView {
    private static final String TAG = "WikiC5WebView";

    /**
     * 20 * 1000L = 20000 ms. It serves two roles: the web view's load timeout, and the delay
     * before the loading overlay is forced hidden after a reload.
     */
    private final long mTimeoutMills = 20 * 1000L;

    private Activity activity;

    private RelativeLayout mContainer;

    private AllinWebView allinWebView;

    private RelativeLayout mToolBar;

    private ImageView mReloadImg;

    private TextView mTitleTv;

    private ImageView mBackImg;

    private LinearLayout mLoadingContainer;

    private ImageView mLoading;

    private String mCloseIconRes; // 关闭按钮图片资源

    private String mHtmlRes;

    private String mLoadingIconRes; // 加载图片资源

    private String mToolbarLandIconRes;

    private String mRefreshIconRes; // 刷新按钮图片资源

    private View mMaskLayer;

    private String h5url;

    private JSONObject teamData;

    private Map<String, Object> extensionData;

    /**
     * Public, but initData overwrites it with WikiManager's listener whenever initView runs.
     */
    public WikiFinisiListener finishListener;

    public WikiC5WebView(Context context, WebViewConfig webViewConfig) {
        super(context, webViewConfig, null);
    }

    /**
     * The order of these steps matters. initView reads the icon paths that initData filled in.
     * initEvent's reload click uses allinWebView, which initMainWebView assigns.
     */
    @Override
    public void initView(Object viewConfig) {
        activity = ActivityLifeCycleManager.ins().getLastActivity();
        initData();
        initView();
        initMainWebView();
        initEvent();
    }

    /**
     * Calls the base close first. It then hands the listener the teamData captured from
     * DataTransferBridge when the bridges were registered, which may be null.
     */
    @Override
    protected void onCloseContainer() {
        super.onCloseContainer();
        if(finishListener != null) {
            finishListener.onActivityFinish(teamData);
        }
    }

    @Override
    protected View createRootView() {
        int resId = ResUtil.getLayout(getContext(), "allin_teltatra_wiki_c5_web_view");
        //get rootview
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return inflater.inflate(resId, null);
    }

    /**
     * Needs mContainer to be bound already. The web view goes in at index 0, so the container's
     * later children, such as the overlay, draw above it.
     */
    @Override
    protected View attachWebViewToParent(AllinWebView allinWebView) {
        mContainer.addView(allinWebView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        return mContainer;
    }

    /**
     * Each icon path comes from ResHelper's cache lookup. An empty result means that icon has no
     * cached file.
     */
    private void initData() {
        mCloseIconRes = ResHelper.getResourcePathForCache(getContext(), "back");

        mRefreshIconRes = ResHelper.getResourcePathForCache(getContext(), "refresh");

        mHtmlRes = ResHelper.getResourcePathForCache(getContext(), "404");

        mLoadingIconRes = ResHelper.getResourcePathForCache(getContext(), "loading");

        mToolbarLandIconRes = ResHelper.getResourcePathForCache(getContext(), "long-bg");

        h5url = WikiManager.getIns().getH5url();

        extensionData = WikiManager.getIns().getParams();

        finishListener = WikiManager.getIns().getListener();
    }

    private void initView() {
        mContainer = findViewById(ResUtil.getId(getContext(), "wiki_container"));
        mLoadingContainer = findViewById(ResUtil.getId(getContext(), "wiki_loading_container"));
        mLoading = findViewById(ResUtil.getId(getContext(), "loading"));
        mMaskLayer = findViewById(ResUtil.getId(getContext(), "mask_layer"));
        mToolBar = findViewById(ResUtil.getId(getContext(), "toolbar"));
        mReloadImg = findViewById(ResUtil.getId(getContext(), "reloadImg"));
        mBackImg = findViewById(ResUtil.getId(getContext(), "backImg"));
        mTitleTv = findViewById(ResUtil.getId(getContext(), "titleTv"));

        Flog.d(TAG, "landscape Resource: "+mToolbarLandIconRes
                +", \nLoading Resource: "+mLoadingIconRes
                +",\n Refresh Icon Resource: "+mRefreshIconRes
                +",\n Close Icon Resource: "+mCloseIconRes);
        // If any one of the four paths is empty, all four are cleared so the screen falls back as
        // a whole. loadGif then uses the bundled drawable, and loadImage and uploadToolbarImage
        // return early, keeping the layout's own images.
        if (mToolbarLandIconRes.isEmpty() || mLoadingIconRes.isEmpty() || mRefreshIconRes.isEmpty() || mCloseIconRes.isEmpty()) {
            mToolbarLandIconRes = "";
            mLoadingIconRes = "";
            mRefreshIconRes = "";
            mCloseIconRes = "";
            Flog.d(TAG, "resources have been tampered with,use default");
        }

        loadGif(mLoadingIconRes, mLoading, ResUtil.getDrawable(getContext(), "allin_teltatra_wiki_icon_c5_loading"));
        loadImage(mRefreshIconRes, mReloadImg);
        loadImage(mCloseIconRes, mBackImg);
        uploadToolbarImage(mToolbarLandIconRes);
    }

    /**
     * An empty path leaves the ImageView as the layout defined it. Skipping both the disk and
     * memory caches makes every call read the file again.
     */
    private void loadImage(String filePath, ImageView imageView) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        Glide
                .with(this)
                .load(filePath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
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
     * Glide receives either the int drawable id or the path string, depending on whether resource
     * is empty. The decoded resource is cached on disk.
     */
    private void loadGif(String resource, ImageView imageView, int def) {
        Glide
                .with(this)
                .asGif()
                .load(TextUtils.isEmpty(resource) ? def : resource)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imageView);
    }

    /**
     * Uses a CustomTarget so the image becomes the toolbar's background rather than an ImageView
     * source.
     */
    private void uploadToolbarImage(String filePath) {
        Flog.d(TAG, "loadToolbarImage resource:"+filePath);
        if (TextUtils.isEmpty(filePath)) {
            Flog.d(TAG, "filePath is null update image failed, use default image!");
            return;
        }
        Glide.with(this)
                .load(filePath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        mToolBar.setBackground(resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });
    }

    private void initEvent() {
        // Shows the overlay, reloads, then dims (0.3) and disables the button. The load-completed
        // listener in initMainWebView re-enables it at full alpha, which blocks repeated reloads
        // while one is running.
        mReloadImg.setOnClickListener(view -> {
            mLoadingContainer.setVisibility(View.VISIBLE);
            mMaskLayer.setVisibility(View.VISIBLE);
            allinWebView.reload();
            mReloadImg.setAlpha(0.3f);
            mReloadImg.setEnabled(false);
        });

        // Closes the view; onCloseContainer hands teamData to the finish listener.
        mBackImg.setOnClickListener(view -> {
            close();
        });

        // This listener consumes taps on the mask so they do not reach the views beneath it while
        // loading.
        mMaskLayer.setOnClickListener(view -> {
            Flog.d(TAG, "消费click");
        });

        mReloadImg.setOnTouchListener(touchListener);
        mBackImg.setOnTouchListener(touchListener);
    }

    /**
     * Gives press feedback on the two buttons. Trace for a tap on reload: DOWN sets 0.5, UP sets
     * 1, then the click handler runs and sets 0.3. Android skips a touch listener on a disabled
     * view, so the dimmed reload button stays at 0.3.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1f);
                    break;
            }
            // Returning false keeps the event flowing, so the click listeners still fire.
            return false;
        }

    };

    /**
     * Bridges, timeout handling and client callbacks are all registered before loadUrl, so they
     * apply to the first load.
     */
    private void initMainWebView() {
        allinWebView = getAllinWebView();
        addC1WikiJSBridge();
        addTimeoutWebView();
        initMainWebViewSettings();
        allinWebView.loadUrl(h5url, false);
        Flog.d(TAG, "wiki loadUrl -> " + h5url);
    }

    private void initMainWebViewSettings() {
        allinWebView.hideProgressBar(); // 隐藏进度
        allinWebView.setDefaultText(100);
        allinWebView.setCacheEnable(true);
        allinWebView.setCacheMode(WebSettings.LOAD_DEFAULT);
        allinWebView.setClearDiskFiles(false);
        // Drives the overlay from page events. It is shown on start and hidden on both
        // commit-visible and finish, whichever arrives first.
        allinWebView.addWebViewClient(new WebViewClientProxy() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                mLoadingContainer.setVisibility(View.VISIBLE);
                mMaskLayer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);

                mLoadingContainer.setVisibility(View.GONE);
                mMaskLayer.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                mLoadingContainer.setVisibility(View.GONE);
                mMaskLayer.setVisibility(View.GONE);

                Flog.d(TAG, "onReceivedTitle title:" + view.getTitle());
                mTitleTv.setText(view.getTitle());
                // The title is shown only when NetworkUtil reports a network.
                if (!NetworkUtil.hasNetwork(getContext())) {
                    mTitleTv.setVisibility(View.GONE);
                } else {
                    mTitleTv.setVisibility(View.VISIBLE);
                }
            }
        });
        // Re-enables the reload button that the reload click disabled.
        allinWebView.setLoadUrlCompletedListener(view -> {
            mReloadImg.setEnabled(true);
            mReloadImg.setAlpha(1f);
        });
    }

    private void addTimeoutWebView() {
        String html;
        if (!TextUtils.isEmpty(mHtmlRes)) {
            html = "file:///" + mHtmlRes;
        } else {
            html = "file:///android_asset/c5_page_timeout.html";
        }
        Flog.d(TAG, "addTimeoutWebView html:" + html);
        allinWebView.setTimeoutUrl(html);
        allinWebView.setTimeoutMills(mTimeoutMills);

        // On a timeout, reports the code and message as error_code and error_msg under the
        // wiki_plugin loading-timeout event.
        allinWebView.setAllinWebShowTimeOutListener(
                (code, message) -> {
                    Flog.d(TAG, "start showTimeOutWebView");

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("error_code", code);
                    map.put("error_msg", message);
                    Reporter.report("wiki_plugin",
                            "3.6.0",
                            "allin_sdk_wiki_loading_timeout",
                            map);
                });

        // The handler runs on the main looper, so the delayed hide touches the views on the UI
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        allinWebView.setAllinWebReloadListener(() -> {
            Flog.d(TAG, "start webViewReloadListener");
            mLoadingContainer.setVisibility(View.VISIBLE);
            mMaskLayer.setVisibility(View.VISIBLE);

            // Clearing pending callbacks restarts the 20 s window on each reload instead of
            // stacking hides. The overlay is then hidden after 20 s even if no page callback does
            // it.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLoadingContainer.setVisibility(View.GONE);
                    mMaskLayer.setVisibility(View.GONE);
                }
            }, mTimeoutMills);

        });
    }

    /**
     * teamData is read from the DataTransferBridge right after registration. Later changes inside
     * that bridge are not re-read here.
     */
    private void addC1WikiJSBridge() {
        ReloadBridge reload = new ReloadBridge();
        allinWebView.registerBridge(reload);

        SetSoftKeyBoardBridge board = new SetSoftKeyBoardBridge(activity);
        allinWebView.registerBridge(board);

        DataTransferBridge dataTransfer = new DataTransferBridge();
        allinWebView.registerBridge(dataTransfer);
        teamData = dataTransfer.getGameTeam();

        extendJSBridge();
    }

    /**
     * Builds the parameters exposed to the page under "getBaseInfo". With no game data, it returns
     * before adding any parameters.
     */
    private void extendJSBridge() {
        Map<String, Object> params = new HashMap<>();
        AllinSDKGameData gameData = AllinDataManager.getInstance().getGameData();
        if (gameData == null) {
            return;
        }
        //判断是否可以传，不可以传的情况下，参数置空
        boolean isCanTrans = true;
        // An updateTiming of "3" blanks all nine game fields, update-timing itself included. The
        // keys are still sent, as empty strings.
        if(gameData.updateTiming.equals("3")) {
            isCanTrans = false;
        }

        params.put("zone-id", isCanTrans ? gameData.zoneId : "");
        params.put("update-timing", isCanTrans ? gameData.updateTiming : "");
        params.put("server-id", isCanTrans ? gameData.serverId : "");
        params.put("server-name", isCanTrans ? gameData.serverName : "");
        params.put("role-id", isCanTrans ? gameData.roleId : "");
        params.put("role-level", isCanTrans ? gameData.roleLevel : "");
        params.put("role-name", isCanTrans ? gameData.roleName : "");
        params.put("role-power", isCanTrans ? gameData.rolePower : "");
        params.put("role-sex", (!isCanTrans ? "" : gameData.roleSex));
        Flog.d(TAG, "h5--->extensionData:" + extensionData);
        // This local shadows the field. When no extension parameters were supplied, the page still
        // receives an empty map rather than null.
        Map<String, Object> extensionData = new HashMap<>();
        if (null != this.extensionData) {
            extensionData = this.extensionData;
        }
        params.put("extensionData", extensionData);

        allinWebView.addBridgeParameters("getBaseInfo", params);

    }
}
