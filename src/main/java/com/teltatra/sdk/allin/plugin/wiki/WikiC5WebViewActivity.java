/*
 * Full-screen activity that shows a wiki page in an AllinWebView with a toolbar (reload, back,
 * title), a loading GIF overlay and a timeout page. onCreate runs initData, initView,
 * initMainWebView and initEvent in that order: cached resource paths and the URL from WikiManager
 * must exist before views are styled, and the container view must exist before the web view is
 * inserted into it. JS bridges registered on the web view supply close, reload, keyboard and team
 * data, and the team data captured there is handed to the finish listener when the user leaves via
 * the back icon or the system back key.
 */
package com.teltatra.sdk.allin.plugin.wiki;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.report.Reporter;
import com.teltatra.sdk.allin.base.allinbase.utils.NetworkUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.base.allinbase.views.view.AllinFullScreenActivity;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.bridge.ReloadBridge;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebViewClientProxy;
import com.teltatra.sdk.allin.core.data.AllinDataManager;
import com.teltatra.sdk.allin.core.data.AllinSDKGameData;
import com.teltatra.sdk.allin.plugin.wiki.bridge.CloseWebViewBridge;
import com.teltatra.sdk.allin.plugin.wiki.bridge.DataTransferBridge;
import com.teltatra.sdk.allin.plugin.wiki.bridge.SetSoftKeyBoardBridge;
import com.teltatra.sdk.allin.plugin.wiki.listener.WikiFinisiListener;
import com.teltatra.sdk.allin.plugin.wiki.utils.ResHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Deprecated
public class WikiC5WebViewActivity extends AllinFullScreenActivity {

    private static final String TAG = "WikiC5WebViewActivity";
    /**
     * Used both as the web view's load timeout and as the delay before the loading overlay is
     * hidden after a reload, here 20,000 ms, i.e. 20 seconds.
     */
    private final long mTimeoutMills = 20_000;
    private RelativeLayout mContainer; //主容器
    private AllinWebView allinWebView;
    private String h5url;
    private Map<String, Object> extensionData;
    /**
     * Taken from WikiManager in initData; may be null, so every call site checks it first.
     */
    public WikiFinisiListener finishListener;

    private LinearLayout mLoadingContainer; // loading图容器
    private ImageView mLoading; // loading图标
    private View mMaskLayer; // 加载webview时的遮罩层

    private RelativeLayout mToolBar; //工具条
    private ImageView mReloadImg;
    private ImageView mBackImg;

    private TextView mTitleTv;

    private String mCloseIconRes;
    private String mRefreshIconRes;
    private String mHtmlRes;
    private String mLoadingIconRes;
    private String mToolbarLandIconRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before initView because the icon paths it reads are applied to the
        // views there.
        setContentView(ResUtil.getLayout(this, "allin_teltatra_wiki_c5_web_view"));
        initData();
        initView();
        initMainWebView();
        initEvent();
    }

    private void initData() {
        // Each path may come back empty; initView treats any empty path among the four icons as a
        // reason to drop all of them.
        mCloseIconRes = ResHelper.getResourcePathForCache(this, "back");
        mRefreshIconRes = ResHelper.getResourcePathForCache(this, "refresh");
        mHtmlRes = ResHelper.getResourcePathForCache(this, "404");
        mLoadingIconRes = ResHelper.getResourcePathForCache(this, "loading");
        mToolbarLandIconRes = ResHelper.getResourcePathForCache(this, "long-bg");

        h5url = WikiManager.getIns().getH5url();
        extensionData = WikiManager.getIns().getParams();
        finishListener = WikiManager.getIns().getListener();
    }

    private void initView() {
        mContainer = findViewById(ResUtil.getId(this, "wiki_container"));
        mLoadingContainer = findViewById(ResUtil.getId(this, "wiki_loading_container"));
        mLoading = findViewById(ResUtil.getId(this, "loading"));
        mMaskLayer = findViewById(ResUtil.getId(this, "mask_layer"));

        mToolBar = findViewById(ResUtil.getId(this, "toolbar"));
        mReloadImg = findViewById(ResUtil.getId(this, "reloadImg"));
        mBackImg = findViewById(ResUtil.getId(this, "backImg"));

        mTitleTv = findViewById(ResUtil.getId(this, "titleTv"));
        Flog.d(TAG, "landscape Resource: "+mToolbarLandIconRes
                +", \n" + "Loading Resource: "+mLoadingIconRes
                +",\n Refresh Icon Resource: "+mRefreshIconRes
                +",\n Close Icon Resource: "+mCloseIconRes
        );


        if(mToolbarLandIconRes.isEmpty()
                || mLoadingIconRes.isEmpty()
                || mRefreshIconRes.isEmpty()
                || mCloseIconRes.isEmpty()
        ){
            // 资源存在篡改风险，使用默认图标
            mToolbarLandIconRes = "";
            // Clearing all four together keeps the toolbar consistent: loadGif then falls back to
            // the bundled loading drawable, while loadImage and uploadToolbarImage return early
            // and leave the layout's default images. mHtmlRes is not part of this group and is
            // checked separately in addTimeoutWebView.
            mLoadingIconRes = "";
            mRefreshIconRes = "";
            mCloseIconRes = "";
            Flog.d(TAG,"resources have been tampered with,use default");
        }
        loadGif(mLoadingIconRes, mLoading, ResUtil.getDrawable(this, "allin_teltatra_wiki_icon_c5_loading"));
        loadImage(mRefreshIconRes, mReloadImg);
        loadImage(mCloseIconRes, mBackImg);
        uploadToolbarImage(mToolbarLandIconRes);
    }

    private void loadImage(String filePath, ImageView imageView) {
        // An empty path keeps whatever image the layout already set on the view.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        // Disk and memory caches are skipped so a changed cached file is reloaded each time.
        Glide.with(this).load(filePath)
                .diskCacheStrategy(DiskCacheStrategy.NONE) //不开启硬盘缓存
                .skipMemoryCache(true)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Flog.d(TAG,"loadImage onLoadFailed:" + e.getMessage());
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        Flog.d(TAG,"loadImage onResourceReady");
                        imageView.setImageDrawable(resource);
                        // Returning false lets Glide still deliver the drawable to the view
                        // through into(), so the image is set in both places.
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * When the cached GIF path is empty, the bundled resource id is loaded instead, so a loading
     * animation is always requested.
     */
    private void loadGif(String resource, ImageView imageView,int defaultResource) {
        Glide.with(this)
                .asGif()
                .load(TextUtils.isEmpty(resource)?defaultResource:resource)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imageView);

    }

    private void uploadToolbarImage(String resource) {
        Flog.d(TAG,"loadToolbarImage resource:"+resource);
        if (TextUtils.isEmpty(resource)) {
            Flog.d(TAG,"filePath is null update image failed, use default image!");
            return;
        }
        Glide.with(this)
                .load(resource)
                .diskCacheStrategy(DiskCacheStrategy.NONE) //不开启硬盘缓存
                .skipMemoryCache(true)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // The drawable becomes the toolbar background rather than an ImageView
                        // source, which is why a CustomTarget is used instead of into(view).
                        mToolBar.setBackground(resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    private void initEvent() {
        // The reload icon is dimmed to 0.3 and disabled until the load-completed listener in
        // initMainWebViewSettings restores it, which blocks repeated taps during a reload.
        mReloadImg.setOnClickListener(view -> {
            mLoadingContainer.setVisibility(View.VISIBLE);
            mMaskLayer.setVisibility(View.VISIBLE);
            allinWebView.reload();
            mReloadImg.setAlpha(0.3f);
            mReloadImg.setEnabled(false);
        });
        mBackImg.setOnClickListener(view-> {
            // teamData is read when the tap happens, so it reflects what the DataTransferBridge
            // held at registration time in addC1WikiJSBridge.
            finish();
            if(finishListener != null){
                finishListener.onActivityFinish(teamData);
            }
        });

        // The mask layer consumes taps so the page behind it cannot be touched while the loading
        // overlay is shown.
        mMaskLayer.setOnClickListener(view-> Flog.d(TAG,"消费click"));
        mReloadImg.setOnTouchListener(touchListener);
        mBackImg.setOnTouchListener(touchListener);

    }

    // 按下时半透明，抬起或取消时恢复
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Returning false leaves the event unconsumed, so the click listeners set in initEvent
        // still fire after this alpha feedback.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.5f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.setAlpha(1.0f);
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    private void initMainWebView() {
        allinWebView = new AllinWebView(WikiC5WebViewActivity.this);
        // Index 0 places the web view beneath the toolbar and loading overlay that are already
        // children of the container.
        mContainer.addView(allinWebView, 0);
        // Bridges, timeout handling and settings are all configured before loadUrl so the first
        // page load already has them.
        addC1WikiJSBridge();
        addTimeoutWebView();
        initMainWebViewSettings();
        allinWebView.loadUrl(h5url, false);
        Flog.d(TAG,"wiki loadUrl -> "+ h5url);
    }

    private void initMainWebViewSettings() {
        allinWebView.hideProgressBar();
        // The overlay is shown when a page starts loading and hidden on either commit-visible or
        // finish, whichever comes first.
        allinWebView.setDefaultText(100);
        allinWebView.setCacheEnable(true);
        allinWebView.setCacheMode(WebSettings.LOAD_DEFAULT);
        allinWebView.setClearDiskFiles(false);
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
                // The title is hidden when there is no network, since the page shown then is not
                // the wiki content.
                if (!NetworkUtil.hasNetwork(WikiC5WebViewActivity.this)) {
                    mTitleTv.setVisibility(View.GONE);
                } else {
                    mTitleTv.setVisibility(View.VISIBLE);
                }
            }
        });
        // Re-enables the reload icon dimmed by the reload click handler in initEvent.
        allinWebView.setLoadUrlCompletedListener(view -> {
            mReloadImg.setEnabled(true);
            mReloadImg.setAlpha(1.0f);
        });

    }

    //加载超时页面
    private void addTimeoutWebView() {
        String timeoutUrl;
        // The cached 404 page is preferred; when its path is empty the bundled asset page is used.
        if(!TextUtils.isEmpty(mHtmlRes)){
            timeoutUrl = "file:///"+mHtmlRes;
        }else {
            timeoutUrl = "file:///android_asset/c5_page_timeout.html";
        }
        Flog.d(TAG,"addTimeoutWebView html:" + timeoutUrl);
        allinWebView.setTimeoutUrl(timeoutUrl);
        allinWebView.setTimeoutMills(mTimeoutMills);
        allinWebView.setAllinWebShowTimeOutListener((errorCode, errorMsg) -> {
            Flog.d(TAG,"start showTimeOutWebView");
            // Each timeout is reported with the error code and message supplied by the web view.
            Map params = new HashMap<>();
            params.put("error_code", errorCode);
            params.put("error_msg", errorMsg);
            Reporter.report("wiki_plugin", "3.6.0", "allin_sdk_wiki_loading_timeout", params);
        });


        // Handler on the main looper, so the delayed hide runs on the UI thread that owns the
        // overlay views.
        final Handler handler = new Handler(Looper.getMainLooper());
        //webview reload
        allinWebView.setAllinWebReloadListener(() -> {
            Flog.d(TAG,"start webViewReloadListener");
            mLoadingContainer.setVisibility(View.VISIBLE);
            mMaskLayer.setVisibility(View.VISIBLE);
            // 超时后隐藏加载层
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



    // 注册C1的js bridge
    private void addC1WikiJSBridge() {
        // 通用-关闭
        CloseWebViewBridge closeWebViewBridge = new CloseWebViewBridge();
        // 监听js bridge 的 close事件
        allinWebView.registerBridge(closeWebViewBridge);
        // Closing from the page only finishes the activity; unlike the back icon it does not call
        // finishListener.
        allinWebView.setCloseContainerListener(() ->{
            // 关闭点击回调方法
            WikiC5WebViewActivity.this.finish();
        });

        // 通用-刷新本页
        ReloadBridge reloadBridge = new ReloadBridge();
        allinWebView.registerBridge(reloadBridge);
        // 通用-设置输入法模式
        SetSoftKeyBoardBridge softKeyBoardBridge = new SetSoftKeyBoardBridge(this);
        allinWebView.registerBridge(softKeyBoardBridge);
        // 游戏-角色信息
        DataTransferBridge dataTransferBridge = new DataTransferBridge();
        allinWebView.registerBridge(dataTransferBridge);
        // The team object is taken once, right after registration, and kept for the finish
        // listener.
        teamData = dataTransferBridge.getGameTeam();
        extendJSBridge();
    }

    private JSONObject teamData;

    /**
     * Registers the parameters that the page receives from the "getBaseInfo" bridge; if no game
     * data exists nothing is registered.
     */
    private void extendJSBridge(){
        Map<String,Object> extendData = new HashMap<>();
        AllinSDKGameData gameData = AllinDataManager.getInstance().getGameData();
        if(gameData == null){
            return;
        }
        // An updateTiming of "3" blanks every role and server field to an empty string while
        // keeping the keys, so the page always sees the same set of keys.
        boolean neverEnterGame = gameData.updateTiming.equals("3");
        extendData.put("zone-id",neverEnterGame ? "" : gameData.zoneId);
        extendData.put("update-timing", neverEnterGame ? "" : gameData.updateTiming);
        extendData.put("server-id",neverEnterGame ? "" : gameData.serverId);
        extendData.put("server-name",neverEnterGame ? "" : gameData.serverName);
        extendData.put("role-id", neverEnterGame ? "" : gameData.roleId);
        extendData.put("role-level", neverEnterGame ? "" : gameData.roleLevel);
        extendData.put("role-name", neverEnterGame ? "" : gameData.roleName);
        extendData.put("role-power", neverEnterGame ? "" : gameData.rolePower);
        extendData.put("role-sex", neverEnterGame ? "" : gameData.roleSex);
        Flog.d(TAG,"h5--->extensionData:"+extensionData);
        // A null extensionData is replaced by an empty map so the key is always present.
        extendData.put("extensionData",extensionData == null ? new HashMap<>() : extensionData);
        allinWebView.addBridgeParameters("getBaseInfo",extendData);
    }

    @Override
    public void onBackPressed() {
        // The listener is told before super.onBackPressed finishes the activity, matching the
        // order used by the back icon.
        if(finishListener != null){
            finishListener.onActivityFinish(teamData);
        }
        super.onBackPressed();
    }
}
