/*
 * A LinearLayout wrapper that builds a WebViewMediator from a config, lets a subclass supply the
 * root layout and place the AllinWebView in it, and links to a container injected later. The
 * constructor runs a fixed order: config, mediator and its observers, root view and corner
 * clipping, subclass initView, then attaching the web view. The container is held weakly and
 * resolved on each use, so close, back, orientation and fullscreen video requests do nothing once
 * it is gone. Fullscreen video goes onto the container activity's decor view, and portrait notch
 * space added by a view or padding strategy is undone when landscape handling runs.
 */
package com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltatra.sdk.allin.base.allinbase.entity.NotchProperty;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.notch.strategy.NotchStrategy;
import com.teltatra.sdk.allin.base.allinbase.notch.strategy.NotchViewStrategy;
import com.teltatra.sdk.allin.base.allinbase.notch.strategy.PaddingContentStrategy;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameView;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.webview.AllinWebView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.IContainer;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.IContainerDelegate;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.WebViewObserver;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.ContainerObserverProxy;
import com.teltatra.sdk.allin.base.allinbase.views.webview.proxys.WebChromeClientProxy;

import java.lang.ref.WeakReference;

public abstract class BaseStyleableWebView extends LinearLayout implements IStyleableWebView, IContainerDelegate {

    private static final String TAG = "BaseStyleableWebView";
    /**
     * Created in the constructor before any subclass hook runs, so createRootView, initView and
     * attachWebViewToParent can already use it.
     */
    protected WebViewMediator mWebViewMediator;
    protected WebViewConfig mWebViewConfig;
    protected ContainerObserverProxy mContainerObserverProxy;
    protected View mLayoutRootView;
    /**
     * Non-null while a fullscreen custom view is showing; it also serves as the guard that
     * declines a second onShowCustomView.
     */
    private View mVideoView;
    /**
     * Kept so onHideCustomView can tell the WebChromeClient the custom view is gone, after the
     * view is removed.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    protected WeakReference<IContainer> containerWeakRef;//webView 直接依赖的容器
    /**
     * Overwritten on every portrait call, even when no change is applied; restore subtracts this
     * value, so it has to equal the height that was added.
     */
    protected int mPortraitNotchHeight;
    /**
     * True only after a notch view or padding was actually applied, so restore undoes each
     * application at most once.
     */
    private boolean mPortraitNotchApplied;

    /**
     * 滑到顶或者预留一块view，供刘海屏使用的view的tag值
     */
    public static final String NOTCH_VIEW_TAG = "notch_view";

    /**
     * The abstract and overridable hooks run inside this constructor, before the subclass's own
     * field initializers have run, so subclass fields are still at their defaults there.
     */
    public BaseStyleableWebView(Context context, WebViewConfig webViewConfig, Object viewConfig) {
        super(context);
        initWebViewConfig(webViewConfig);
        initWebViewMediator();
        initRootLayout();
        initView(viewConfig);
        attachWebView();
    }

    private void initWebViewConfig(WebViewConfig webViewConfig) {
        // A null config becomes WebViewConfig.EMPTY, so later code reads mWebViewConfig without
        // null checks.
        if (webViewConfig == null) {
            webViewConfig = WebViewConfig.EMPTY;
        }
        mWebViewConfig = webViewConfig;
        Flog.d(TAG, "mWebViewConfig = " + mWebViewConfig);
    }

    private void initWebViewMediator() {
        mWebViewMediator = new WebViewMediator(getContext(), mWebViewConfig);
        mContainerObserverProxy = mWebViewMediator.getContainerObserverProxy();
        // Bridges close and orientation requests from the web view to this view and its container;
        // an orientation request is dropped when no container is set.
        mWebViewMediator.addWebViewObserver(new WebViewObserver() {
            @Override
            public void onCloseContainer() {
                BaseStyleableWebView.this.onCloseContainer();
            }

            @Override
            public void setScreenOrientation(int orientation) {
                IContainer container = getContainer();
                if (container != null) {
                    container.setScreenOrientation(orientation);
                }
            }
        });
        // Handles fullscreen video by moving the custom view onto the container activity's decor
        // view and hiding the web view meanwhile.
        mWebViewMediator.addWebChromeClient(new WebChromeClientProxy() {
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                try {
                    // Only one custom view at a time: a second request is declined at once through
                    // its callback.
                    if (mVideoView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    // Stored before the container lookup, so the catch block can tell by
                    // mVideoView == view whether this call owns the state it must undo.
                    mVideoView = view;
                    mCustomViewCallback = callback;
                    IContainer container = getContainer();
                    Activity containerActivity = null;
                    if (container instanceof Activity) {
                        containerActivity = (Activity) container;
                    } else if (container instanceof KwaiFrameView) {
                        KwaiFrameView frameView = (KwaiFrameView) container;
                        containerActivity = frameView.getActivity();
                        // A frame-view container is hidden while the video covers the decor view;
                        // onHideCustomView shows it again with the same group and view ids.
                        KwaiFrameViewManager.getInstance().hide(frameView.getGroupId(), frameView.getViewId());
                    } else {
                        // For any other container type, or none, the state is reset and the
                        // request is declined.
                        mVideoView = null;
                        mCustomViewCallback = null;
                        callback.onCustomViewHidden();
                        return;
                    }

                    // A null activity or a decor view that is not a FrameLayout throws here and is
                    // handled by the catch block.
                    FrameLayout decor = (FrameLayout) containerActivity.getWindow().getDecorView();
                    // -1 and -1 are MATCH_PARENT, so the video fills the whole decor view.
                    decor.addView(mVideoView, new FrameLayout.LayoutParams(-1, -1));
                    mWebViewMediator.getAllinWebView().setVisibility(View.GONE);
                } catch (Exception e) {
                    Flog.e(TAG, "onShowCustomView error", e);
                    // Undo only if this call stored the view, so a failure while declining a
                    // second request leaves the video already shown in place.
                    if (mVideoView == view) {
                        mVideoView = null;
                        mCustomViewCallback = null;
                        callback.onCustomViewHidden();
                    }
                }
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // No custom view is showing, so there is nothing to undo.
                if (mVideoView == null) {
                    return;
                }

                try {
                    IContainer container = getContainer();
                    Activity containerActivity = null;
                    if (container instanceof Activity) {
                        containerActivity = (Activity) container;
                    } else if (container instanceof KwaiFrameView) {
                        KwaiFrameView frameView = (KwaiFrameView) container;
                        containerActivity = frameView.getActivity();
                        KwaiFrameViewManager.getInstance().show(frameView.getGroupId(), frameView.getViewId());
                    } else {
                        return;
                    }

                    FrameLayout decor = (FrameLayout) containerActivity.getWindow().getDecorView();
                    // Order: remove the video, clear the field, show the web view again, then
                    // notify the saved callback once and drop it.
                    decor.removeView(mVideoView);
                    mVideoView = null;
                    mWebViewMediator.getAllinWebView().setVisibility(View.VISIBLE);
                    if (mCustomViewCallback != null) {
                        mCustomViewCallback.onCustomViewHidden();
                        mCustomViewCallback = null;
                    }
                } catch (Exception e) {
                    Flog.e(TAG, "onHideCustomView error", e);
                }
            }
        });
    }

    @Override
    public ContainerObserverProxy getContainerObserverProxy() {
        return mContainerObserverProxy;
    }

    private void initRootLayout() {
        // createRootView may return this view itself, in which case addRootView adds nothing.
        this.mLayoutRootView = this.createRootView();
        this.setWebViewRoundCorner();
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        addRootView();
    }

    private void addRootView() {
        // A separate root is detached from any previous parent first, since Android's addView
        // throws IllegalStateException for a child that already has a parent.
        if (mLayoutRootView != this) {
            ViewParent parent = mLayoutRootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mLayoutRootView);
            }
            addView(mLayoutRootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            Flog.d(TAG, "use this view as root");
        }
    }

    private void setWebViewRoundCorner() {
        final int roundCorner = mWebViewConfig.getWebViewRoundCorner();
        // A radius of 0 or less leaves the view unclipped; the outline reads the current size on
        // each call, so it follows resizes.
        if (roundCorner > 0) {
            setClipToOutline(true);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), roundCorner);
                }
            });
        }
    }

    /**
     * Called from the constructor, before initView and attachWebViewToParent.
     */
    protected abstract View createRootView();

    /**
     * Default does nothing; receives the constructor's viewConfig after the root layout is in
     * place and before the web view is attached.
     */
    public void initView(Object viewConfig) {
    }

    private void attachWebView() {
        // The view returned by the subclass is reported together with the web view to the
        // container observer proxy.
        View view = attachWebViewToParent(mWebViewMediator.getAllinWebView());
        if (mContainerObserverProxy != null) {
            mContainerObserverProxy.onWebViewAttached(view, mWebViewMediator.getAllinWebView());
        }
    }

    /**
     * 将WebView加入rootView
     */
    protected abstract View attachWebViewToParent(AllinWebView allinWebView);

    /**
     * Reached both from the observer's onCloseContainer and from close(); asks the container to
     * finish.
     */
    protected void onCloseContainer() {
        Flog.d(TAG, "onCloseContainer");
        IContainer container = getContainer();
        if (container != null) {
            container.onFinish();
        }
    }

    protected void onGoBack() {
        Flog.d(TAG, "onGoBack");
        IContainer container = getContainer();
        if (container != null) {
            container.onGoBack();
        }
    }

    /**
     * Returns null when nothing was injected or the container has been garbage collected.
     */
    protected IContainer getContainer() {
        if (containerWeakRef != null) {
            return containerWeakRef.get();
        }

        return null;
    }

    @Override
    public final void inject(IContainer container) {
        containerWeakRef = new WeakReference<>(container);
        if (container instanceof Activity) {
            onAttachActivity((Activity) container);
        } else if (container instanceof KwaiFrameView) {
            onAttachActivity(((KwaiFrameView) container).getActivity());
        } else if (container != null) {
            Flog.e(TAG, "unknown container type: " + container.getClass().getName());
        }
    }

    /**
     * Default hook only logs; the activity can be null when a frame view returns none.
     */
    public void onAttachActivity(Activity activity) {
        Flog.d(TAG, "onAttachActivity: " + (activity != null ? activity.getClass() : null));
    }

    @Override
    public View getStyledRootView() {
        return this;
    }


    @Override
    public WebViewConfig getWebViewConfig() {
        return mWebViewConfig;
    }

    @Override
    public FrameLayout.LayoutParams getWebViewLayoutParams(int orientation) {
        // Non-positive sizes fall back to MATCH_PARENT; for example a configured width of 0 fills
        // the parent.
        int width = mWebViewConfig.getWidthPixels(orientation);
        if (width <= 0) {
            width = LayoutParams.MATCH_PARENT;
        }

        int height = mWebViewConfig.getHeightPixels(orientation);
        if (height <= 0) {
            height = LayoutParams.MATCH_PARENT;
        }

        int marginTop = mWebViewConfig.getMarginTopPixels();
        int marginLeft = mWebViewConfig.getMarginLeftPixels();
        Flog.d(TAG, "width: " + width + " height: " + height + " marginLeft: " + marginLeft + " marginTop: " + marginTop);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        // Centered only when both margins are negative; otherwise both are applied as they are, so
        // marginLeft -1 with marginTop 20 gives leftMargin -1, topMargin 20 and no centering.
        if (marginLeft < 0 && marginTop < 0) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        } else {
            layoutParams.leftMargin = marginLeft;
            layoutParams.topMargin = marginTop;
            Flog.d(TAG, "marginLeft: " + marginLeft + " marginTop: " + marginTop);
        }

        return layoutParams;
    }

    @Override
    public AllinWebView getAllinWebView() {
        return mWebViewMediator.getAllinWebView();
    }

    @Override
    public void close() {
        onCloseContainer();
    }

    /**
     * 如果是滑到顶的刘海屏准备方式 需要重写此方法 来告知这里是什么View
     */
    public View getNotchTargetViewForPaddingStrategy() {
        return null;
    }

    /**
     * Records the notch height first, then applies space only for a full-screen config with
     * non-zero height and a non-null strategy; any failed guard leaves nothing applied.
     */
    public void onAdapterNotchScreenForPortrait(NotchProperty notchProperty) {
        Flog.d(TAG, "onAdapterNotchScreenForPortrait, notchProperty = " + notchProperty);

        if (notchProperty == null) {
            Flog.d(TAG, "notchProperty == null");
            return;
        }

        //先赋值
        mPortraitNotchHeight = notchProperty.notchHeight;

        if (!mWebViewConfig.isFullScreen()) {
            //非全屏模式不需要处理
            Flog.d(TAG, "only adapter notch for fullscreen");
            return;
        }

        if (mPortraitNotchHeight == 0) {
            Flog.d(TAG, "notchHeight = 0");
            return;
        }

        Flog.d(TAG, "notchHeight=" + mPortraitNotchHeight);

        // 竖屏调整
        final NotchStrategy notchStrategy = mWebViewConfig.getNotchStrategy();

        // 刘海屏策略为空不处理
        if (notchStrategy == null) {
            Flog.d(TAG, "notchStrategy is null");
            return;
        }

        if (notchStrategy instanceof NotchViewStrategy) {
            final NotchViewStrategy notchViewStrategy = (NotchViewStrategy) notchStrategy;

            final View view = new View(getContext());
            // 设置背景色
            if (notchViewStrategy.getNotchViewColor() != -1) {
                view.setBackgroundColor(notchViewStrategy.getNotchViewColor());
            }

            // 设置图片
            if (notchViewStrategy.getNotchViewBackground() != null) {
                view.setBackground(notchViewStrategy.getNotchViewBackground());
            }

            // The tag lets restorePortraitNotchChanges find this view again.
            view.setTag(NOTCH_VIEW_TAG);
            // 填充在顶部
            BaseStyleableWebView.this.addView(view, 0,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mPortraitNotchHeight));
            mPortraitNotchApplied = true;

        } else if (notchStrategy instanceof PaddingContentStrategy) {
            // 用padding填充。
            View notchTargetViewForPaddingStrategy = getNotchTargetViewForPaddingStrategy();

            // 目标值为null不处理
            if (notchTargetViewForPaddingStrategy == null) {
                return;
            }

            Flog.d(TAG, "before restore, height: " + notchTargetViewForPaddingStrategy.getHeight()
                    + ", paddingTop: " + notchTargetViewForPaddingStrategy.getPaddingTop());
            notchTargetViewForPaddingStrategy.setPadding(notchTargetViewForPaddingStrategy.getPaddingLeft(),
                    notchTargetViewForPaddingStrategy.getPaddingTop() + mPortraitNotchHeight,
                    notchTargetViewForPaddingStrategy.getPaddingRight(),
                    notchTargetViewForPaddingStrategy.getPaddingBottom());

            ViewGroup.LayoutParams layoutParams = notchTargetViewForPaddingStrategy.getLayoutParams();
            // getHeight is the laid-out height, 0 before the first layout pass, in which case the
            // new height is just the notch height.
            layoutParams.height = notchTargetViewForPaddingStrategy.getHeight() + mPortraitNotchHeight;
            notchTargetViewForPaddingStrategy.setLayoutParams(layoutParams);
            mPortraitNotchApplied = true;

            Flog.d(TAG, "after restore, height: " + notchTargetViewForPaddingStrategy.getHeight()
                    + ", paddingTop: " + notchTargetViewForPaddingStrategy.getPaddingTop());
        }
    }

    /**
     * Landscape needs no notch space, so it only undoes what the portrait pass added.
     */
    public void onAdapterNotchScreenForLandscape(NotchProperty notchProperty) {
        Flog.d(TAG, "onAdapterNotchScreenForLandscape, notchProperty = " + notchProperty);

        // 恢复竖屏的调整
        restorePortraitNotchChanges();
    }

    private void restorePortraitNotchChanges() {
        Flog.d(TAG, "restorePortraitNotchChanges");
        if (mPortraitNotchHeight == 0) {
            Flog.d(TAG, "notchHeight = 0");
            return;
        }
        if (!mPortraitNotchApplied) {
            Flog.d(TAG, "no portrait notch changes to restore");
            return;
        }
        // Cleared before the strategy is checked, so a second restore call finds nothing to undo.
        mPortraitNotchApplied = false;

        Flog.d(TAG, "notchHeight=" + mPortraitNotchHeight);
        // 竖屏调整
        final NotchStrategy notchStrategy = mWebViewConfig.getNotchStrategy();

        // 刘海屏策略为空不处理
        if (notchStrategy == null) {
            Flog.d(TAG, "notchStrategy is null, no need to restore");
            return;
        }

        if (notchStrategy instanceof NotchViewStrategy) {
            Flog.d(TAG, "restore for NotchViewStrategy");
            // findViewWithTag searches this view and its descendants and returns the first match
            // only.
            View view = BaseStyleableWebView.this.findViewWithTag(NOTCH_VIEW_TAG);
            if (view != null && view.getParent() instanceof ViewGroup) {
                //将之前利用补位的view移除
                ((ViewGroup) view.getParent()).removeView(view);
                Flog.d(TAG, "remove notch view");
            }

        } else if (notchStrategy instanceof PaddingContentStrategy) {
            Flog.d(TAG, "restore for PaddingContentStrategy");
            View notchTargetViewForPaddingStrategy = getNotchTargetViewForPaddingStrategy();

            // 目标值为null不处理
            if (notchTargetViewForPaddingStrategy == null) {
                return;
            }

            Flog.d(TAG, "before restore, height: " + notchTargetViewForPaddingStrategy.getHeight()
                    + ", paddingTop: " + notchTargetViewForPaddingStrategy.getPaddingTop());

            // 将目标View的padding恢复到原来没有适配刘海屏的样子
            notchTargetViewForPaddingStrategy.setPadding(notchTargetViewForPaddingStrategy.getPaddingLeft(),
                    notchTargetViewForPaddingStrategy.getPaddingTop() - mPortraitNotchHeight,
                    notchTargetViewForPaddingStrategy.getPaddingRight(),
                    notchTargetViewForPaddingStrategy.getPaddingBottom());
            ViewGroup.LayoutParams layoutParams = notchTargetViewForPaddingStrategy.getLayoutParams();
            layoutParams.height = notchTargetViewForPaddingStrategy.getHeight() - mPortraitNotchHeight;
            notchTargetViewForPaddingStrategy.setLayoutParams(layoutParams);

            Flog.d(TAG, "after restore, height: " + notchTargetViewForPaddingStrategy.getHeight()
                    + ", paddingTop: " + notchTargetViewForPaddingStrategy.getPaddingTop());
        } else {
            Flog.d(TAG, "unknown notch strategy");
        }
    }
}
