package com.teltatra.sdk.allin.base.allinbase.views.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.NoneUtil;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;
import com.teltatra.sdk.allin.base.allinbase.views.KwaiFrameViewManager;
import com.teltatra.sdk.allin.base.allinbase.views.webview.configs.WebViewConfig;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.ContainerActivity;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.ContainerFrameView;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.ContainerType;
import com.teltatra.sdk.allin.base.allinbase.views.webview.container.IContainerDelegate;
import com.teltatra.sdk.allin.base.allinbase.views.webview.observer.BridgeObserver;
import com.teltatra.sdk.allin.base.allinbase.views.webview.styleable.base.IStyleableWebView;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the open web views and opens styled web views in their container: a ContainerActivity, or a
 * frame view over the current activity. Also holds the bridge observers every new web view gets,
 * which is how jstogame:// calls reach the SDK.
 */
public class AllinWebViewManager {
    private static final String TAG = "AllinWebViewManager";
    private static volatile AllinWebViewManager sInstance;

    private final Map<Object, AllinWebView> mWebViewMap = new ConcurrentHashMap<>();
    private final Map<String, IStyleableWebView> mStyleableWebViewMap = new ConcurrentHashMap<>();
    private final Set<BridgeObserver> mBridgeObserverSet = new CopyOnWriteArraySet<>();
    private volatile ContainerType mGlobalContainerType;

    public static AllinWebViewManager getInstance() {
        if (sInstance == null) {
            synchronized (AllinWebViewManager.class) {
                if (sInstance == null) {
                    sInstance = new AllinWebViewManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * A null tag keeps nothing. A later web view with the same tag takes its place.
     */
    public void saveWebView(Object tag, AllinWebView allinWebView) {
        if (tag == null || allinWebView == null) {
            return;
        }
        mWebViewMap.put(tag, allinWebView);
    }

    public void removeWebView(Object tag) {
        if (tag == null) {
            return;
        }
        mWebViewMap.remove(tag);
    }

    /**
     * The observers given to each web view built from now on.
     */
    public Set<BridgeObserver> getBridgeObserverSet() {
        return mBridgeObserverSet;
    }

    public void registerBridgeObserver(BridgeObserver bridgeObserver) {
        if (bridgeObserver != null) {
            mBridgeObserverSet.add(bridgeObserver);
        }
    }

    public void unregisterBridgeObserver(BridgeObserver bridgeObserver) {
        if (bridgeObserver != null) {
            mBridgeObserverSet.remove(bridgeObserver);
        }
    }

    public IStyleableWebView getStyleableWebView(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return mStyleableWebViewMap.get(id);
    }

    public void removeStyleableWebView(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        mStyleableWebViewMap.remove(id);
    }

    /**
     * When set, every web view opens in this container type whatever its config says; null goes
     * back to the config's type.
     */
    public void setGlobalContainerType(ContainerType containerType) {
        Flog.d(TAG, "setGlobalContainerType " + containerType);
        mGlobalContainerType = containerType;
    }

    /**
     * Shows the styled web view. ACTIVITY starts a ContainerActivity (from the application when
     * activity is null); the other types add a frame view over activity, which must be alive. The
     * caller loads the URL itself. Runs on the main thread.
     */
    public void openWebView(final Activity activity, final IStyleableWebView styleableWebView) {
        ThreadUtil.executeUI(() -> openWebViewInternal(activity, styleableWebView));
    }

    private void openWebViewInternal(Activity activity, IStyleableWebView styleableWebView) {
        if (styleableWebView == null) {
            Flog.e(TAG, "openWebView: styleableWebView is null");
            return;
        }
        ContainerType containerType = mGlobalContainerType;
        if (containerType == null) {
            WebViewConfig config = styleableWebView.getWebViewConfig();
            containerType = config != null ? config.getContainerType() : ContainerType.ACTIVITY;
        }
        Flog.d(TAG, "openWebView in " + containerType);
        if (containerType == ContainerType.ACTIVITY) {
            openInActivity(activity, styleableWebView);
        } else {
            openInFrameView(activity, styleableWebView, containerType);
        }
    }

    private void openInActivity(Activity activity, IStyleableWebView styleableWebView) {
        String id = UUID.randomUUID().toString();
        mStyleableWebViewMap.put(id, styleableWebView);
        Context context = activity;
        if (context == null) {
            context = styleableWebView.getStyledRootView().getContext().getApplicationContext();
        }
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra(ContainerActivity.STYLED_WEBVIEW_ID, id);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Flog.e(TAG, "start ContainerActivity failed", e);
            mStyleableWebViewMap.remove(id);
        }
    }

    private void openInFrameView(Activity activity, IStyleableWebView styleableWebView, ContainerType containerType) {
        if (!NoneUtil.isValidActivity(activity)) {
            Flog.e(TAG, "openWebView: no activity to show the " + containerType + " container on");
            return;
        }
        ContainerFrameView container = new ContainerFrameView(styleableWebView, containerType);
        KwaiFrameViewManager.getInstance().add(activity, container);
        if (styleableWebView instanceof IContainerDelegate) {
            ((IContainerDelegate) styleableWebView).inject(container);
        }
    }
}
